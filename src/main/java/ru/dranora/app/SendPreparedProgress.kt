/*
 * Shows the upload progress of one file in a batch on the activity's upload indicator, via the UI
 * thread.
 */
package ru.dranora.app

/** Прогресс загрузки файла номер index + 1 из count. */
class SendPreparedProgress(
    private val activity: ChatActivity,
    private val index: Int,
    private val count: Int,
) : (Long, Long) -> Unit {
    override fun invoke(sent: Long, total: Long) {
        // For example, 512 of 2048 bytes gives 25; a total of zero or less shows 0.
        val pct = if (total > 0) (sent * 100 / total).toInt() else 0
        activity.runOnUiThread {
            activity.setUpload("Загрузка ${index + 1}/$count · $pct%", pct)
        }
    }
}
