package ru.dranora.app

import kotlinx.coroutines.sync.withLock

/**
 * Отправить всё накопившееся в Outbox под общим Mutex; на время отправки выставляет
 * Outbox.flushing.
 */
suspend inline fun flushOutbox() {
    Outbox.lock.withLock {
        Outbox.flushing = true
        try {
            Outbox.drain()
        } finally {
            // Cleared in finally so a failing drain never leaves flushing stuck at true.
            Outbox.flushing = false
        }
    }
}
