package ru.dranora.app

import com.google.gson.reflect.TypeToken

/** Тип для Gson-(де)сериализации списка исходящих. */
class OutItemListType : TypeToken<List<OutItem>>()
