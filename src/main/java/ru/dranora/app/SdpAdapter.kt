/*
 * All four callbacks do nothing, so failures reported to onCreateFailure or onSetFailure are
 * dropped unless a subclass overrides them.
 */
package ru.dranora.app

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Пустой SdpObserver — переопределяем только нужные колбэки. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
