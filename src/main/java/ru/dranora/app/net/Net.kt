/*
 * Helpers for turning Retrofit error responses into messages and server paths into absolute URLs.
 */
package ru.dranora.app.net

import com.google.gson.Gson
import retrofit2.Response

/**
 * Falls back to a message with the HTTP code when the error body is empty, has no error field, or
 * fails to parse.
 */
fun Response<*>.apiError(): String = try {
    val b = errorBody()?.string()
    if (b.isNullOrBlank()) "Ошибка ${code()}"
    else (Gson().fromJson(b, GenericResponse::class.java)?.error ?: "Ошибка ${code()}")
} catch (e: Exception) { "Ошибка ${code()}" }

/**
 * Values starting with http are returned unchanged; other values are appended to Endpoint.baseUrl.
 */
fun absUrl(path: String?): String? =
    if (path.isNullOrBlank()) null
    else if (path.startsWith("http")) path
    else Endpoint.baseUrl.trimEnd(*charArrayOf()) + path
