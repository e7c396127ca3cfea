package ru.dranora.app.net

/** SDP-описание соединения. */
data class SdpDto(val type: String = "", val sdp: String = "")
