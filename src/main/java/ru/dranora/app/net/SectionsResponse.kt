package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/** Ответ со списком разделов чата и признаком «можно управлять». */
data class SectionsResponse(
    val sections: List<SectionDto> = emptyList(),
    @SerializedName("can_manage") val canManage: Boolean = false,
)
