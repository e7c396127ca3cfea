package ru.dranora.app

import android.os.Handler
import android.os.Looper

// Какой диалог сейчас открыт. unbind снимает только «свой» диалог, поэтому
// переход между диалогами не обнуляет чужой bind.
object MessageHub {
    @Volatile
    var activeConvId: Long = 0L
        private set

    @Volatile
    private var onNew: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    fun bind(convId: Long, listener: () -> Unit) {
        activeConvId = convId
        onNew = listener
    }

    fun unbind(convId: Long) {
        if (activeConvId == convId) {
            activeConvId = 0L
            onNew = null
        }
    }

    fun onConversation(convId: Long) {
        // Id 0 means no dialog is bound, so an event for conversation 0 never fires the listener.
        if (convId == 0L || convId != activeConvId) return
        val cb = onNew ?: return
        // Posting to the main looper runs the listener on the UI thread, whatever thread reported
        // the new message.
        main.post { cb() }
    }
}
