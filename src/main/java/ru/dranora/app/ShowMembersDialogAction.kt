package ru.dranora.app

/** Показать диалог участников группы. */
class ShowMembersDialogAction(private val activity: ChatActivity) : () -> Unit {
    /**
     * Runs on every call, with no state of its own.
     */
    override fun invoke() = activity.showMembersDialog()
}
