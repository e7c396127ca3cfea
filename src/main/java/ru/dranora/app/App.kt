/*
 * Sets up app-wide state when the process starts. It publishes itself as a static instance and
 * runs the singleton initializers in a fixed order. It points Glide at the shared Api OkHttp
 * client. It also counts started activities so other code can ask whether any screen is visible.
 */
package ru.dranora.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import ru.dranora.app.net.Api
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.Session
import ru.dranora.app.net.SocketBus

class App : Application() {

    companion object {
        lateinit var instance: App
            private set

        @Volatile
        private var startedCount = 0
        /**
         * True while at least one activity is between onStart and onStop; the count changes only
         * in the lifecycle callbacks registered below.
         */
        val foreground: Boolean get() = startedCount > 0
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before any initializer below runs.
        instance = this
        CrashReporter.install(this)
        ThemeMode.apply()
        Api.init(this)
        // The change callback may fire on any thread, so the socket rebuild is posted to the main
        // looper.
        Endpoint.setOnChange { android.os.Handler(mainLooper).post { SocketBus.rebuild() } }
        CrashReporter.flush(this)
        Session.load(this)
        MediaRatios.init(this)
        Cache.init(this)
        Outbox.init(this)
        Netwatch.start(this)
        // Runs only after Api, Session, Outbox and Netwatch have been initialized above.
        Outbox.flush()
        // Glide грузит GlideUrl через общий OkHttp-клиент Api.
        Glide.get(this).registry.replace(
            GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(Api.okHttpClient),
        )
        PushTokens.ensureChannel(this)

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) { startedCount++ }
            // The zero guard keeps the counter from going negative if a stop arrives without a
            // matching start.
            override fun onActivityStopped(a: Activity) { if (startedCount > 0) startedCount-- }
            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, o: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
