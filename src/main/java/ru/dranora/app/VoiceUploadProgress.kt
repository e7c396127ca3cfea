/*
 * Shows the upload percentage of a voice message via the UI thread; a total of zero or less shows
 * 0%.
 */
package ru.dranora.app

/** Прогресс отправки голосового. */
class VoiceUploadProgress(private val activity: ChatActivity) : (Long, Long) -> Unit {
    override fun invoke(sent: Long, total: Long) {
        val pct = if (total > 0) (sent * 100 / total).toInt() else 0
        activity.runOnUiThread { activity.setUpload("Отправка голосового · $pct%", pct) }
    }
}
