package ru.dranora.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Фоновое дренирование Outbox через [JobScheduler]: при доступной сети запускает отправку
 * и ждёт, пока очередь опустеет.
 */
class OutboxJob : JobService() {

    private var worker: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // With nothing to send, the scheduled job is dropped and no background work is reported.
        if (Outbox.isEmpty()) { cancel(this); return false }
        Netwatch.recheck()      // пересобрать «онлайн» перед первой попыткой
        Outbox.flush()
        // The scope is held only through worker, which onStopJob cancels.
        worker = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // Polls once a second and gives up after TIMEOUT_MS (60 s); anything left stays
            // queued.
            withTimeoutOrNull(TIMEOUT_MS) { while (!Outbox.isEmpty()) delay(1000) }
            val empty = Outbox.isEmpty()
            if (empty) cancel(this@OutboxJob)   // очередь пуста — снимаем запланированный job
            // Errors from jobFinished are swallowed; true asks JobScheduler to reschedule while
            // items remain.
            runCatching { jobFinished(params, !empty) }
        }
        return true   // работа продолжается в фоне; завершение делаем через jobFinished
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.cancel()
        return !Outbox.isEmpty()   // true → JobScheduler перепланирует, пока очередь не пуста
    }

    companion object {
        private const val JOB_ID = 4243
        // Сколько ждать опустошения очереди за один запуск.
        private const val TIMEOUT_MS = 60_000L

        /** Запланировать отправку исходящих. Если job уже запланирован, ничего не делает. */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            // A failure while querying the pending job counts as not scheduled, so scheduling goes
            // ahead.
            if (runCatching { js.getPendingJob(JOB_ID) }.getOrNull() != null) return   // уже запланирован
            val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, OutboxJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)   // подходит любая сеть
                .setPersisted(true)                                  // переживает перезагрузку
                .build()
            runCatching { js.schedule(job) }
        }

        /** Снять запланированный job. */
        fun cancel(ctx: Context) {
            runCatching { ctx.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID) }
        }
    }
}
