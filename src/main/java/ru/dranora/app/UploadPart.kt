package ru.dranora.app

import okhttp3.MultipartBody
import retrofit2.Response
import ru.dranora.app.net.Api
import ru.dranora.app.net.UploadResponse

/** Обёртка над вызовом Retrofit для загрузки вложения. */
internal suspend inline fun uploadPart(part: MultipartBody.Part): Response<UploadResponse> =
    Api.service.upload(part)
