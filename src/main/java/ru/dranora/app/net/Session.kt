/*
 * Keeps the current user's id, nickname and avatar in memory and mirrors them to private
 * SharedPreferences; save updates both, load restores the fields from storage, and clear empties
 * both.
 */
package ru.dranora.app.net

import android.content.Context
import com.google.gson.Gson

/**
 * Сессия: данные текущего пользователя (id, ник, аватар) из UserDto.
 * Хранится в SharedPreferences.
 */
object Session {
  private const val PREF = "dranora_session"

  var meId: Long = 0
  var meNick: String = ""
  var meAvatar: AvatarDto? = null

  fun load(context: Context) {
    val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    meId = p.getLong("me_id", 0)
    meNick = p.getString("me_nick", "") ?: ""
    // A missing or unparsable stored avatar leaves meAvatar null instead of throwing.
    meAvatar = runCatching {
      Gson().fromJson(p.getString("me_avatar", null), AvatarDto::class.java)
    }.getOrNull()
  }

  fun save(context: Context, user: UserDto) {
    meId = user.id
    meNick = user.nickname
    meAvatar = user.avatarInfo
    // apply writes asynchronously, so the in-memory fields set above are current before storage
    // catches up.
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
      .putLong("me_id", meId)
      .putString("me_nick", meNick)
      .putString("me_avatar", Gson().toJson(user.avatarInfo))
      .apply()
  }

  fun clear(context: Context) {
    meId = 0; meNick = ""; meAvatar = null
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
  }
}
