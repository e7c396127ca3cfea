/*
 * Maps a shared group to its title so it can be shown as text.
 */
package ru.dranora.app

import ru.dranora.app.net.SharedGroupDto

/** Название общей группы. */
object SharedGroupTitle : (SharedGroupDto) -> CharSequence {
    override fun invoke(it: SharedGroupDto): CharSequence = it.title
}
