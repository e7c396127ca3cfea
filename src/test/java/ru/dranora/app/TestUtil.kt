package ru.dranora.app

import org.robolectric.shadows.ShadowLooper

/** Ждёт условия, прокручивая главный поток: сеть и диск работают на своих потоках. */
fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("не дождались: $what")
}
