package ru.dranora.app

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.launch
import ru.dranora.app.net.Api
import ru.dranora.app.net.CrashReport

/**
 * Падения приложения: необработанное исключение пишется в файл, а при следующем запуске
 * отчёт уходит на сервер (api/app/crash) и файл удаляется. Неотправленный отчёт остаётся.
 */
object CrashReporter {
    private fun file(app: Application) = File(app.filesDir, "crash.txt")

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                file(app).writeText("поток ${t.name}\n$sw")
            }
            previous?.uncaughtException(t, e)
        }
    }

    fun flush(app: Application) {
        val f = file(app)
        if (!f.exists()) return
        pushScope.launch {
            val text = runCatching { f.readText() }.getOrNull() ?: return@launch
            val sent = runCatching { Api.service.reportCrash(CrashReport(text)).isSuccessful }.getOrDefault(false)
            if (sent) f.delete()
        }
    }
}
