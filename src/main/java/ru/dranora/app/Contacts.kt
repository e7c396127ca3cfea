/*
 * Keeps an in-memory map from normalized phone numbers to phone-book display names. load rebuilds
 * the map, and phones, nameFor and display read it. All map access is synchronized on the map
 * itself, and available reports whether the last load found any number.
 */
package ru.dranora.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

/**
 * Телефонная книга → карта: нормализованный номер → имя из телефона.
 */
object Contacts {
    /**
     * Guarded by its own monitor; load replaces its contents as a whole.
     */
    private val byPhone = HashMap<String, String>()

    /** Есть ли в книге хоть один прочитанный номер */
    @Volatile var available = false
        private set

    fun hasPermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Перечитать книгу */
    fun load(ctx: Context) {
        // Without READ_CONTACTS the map is emptied, so stale names from an earlier load disappear.
        if (!hasPermission(ctx)) {
            synchronized(byPhone) { byPhone.clear() }
            available = false
            return
        }
        // Built outside the lock so readers keep seeing the old map while the query runs.
        val map = HashMap<String, String>()
        try {
            ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null
            )?.use { c ->
                val iName = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val iNum = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                // If either column is missing, the map stays empty and the book is cleared below.
                if (iName < 0 || iNum < 0) return@use
                while (c.moveToNext()) {
                    val name = c.getString(iName)?.trim().orEmpty()
                    val norm = PhoneFmt.normalize(c.getString(iNum))
                    // Rows with a blank name or a number that normalizes to empty are skipped;
                    // when two rows normalize to the same number, the later row wins.
                    if (name.isNotEmpty() && norm.isNotEmpty()) map[norm] = name
                }
            }
        } catch (_: Exception) { /* книга недоступна */ }
        // Runs even after a failed query, so an unreadable book clears the previous names.
        synchronized(byPhone) {
            byPhone.clear(); byPhone.putAll(map)
        }
        available = map.isNotEmpty()
    }

    /** Снимок номеров книги */
    fun phones(): List<String> = synchronized(byPhone) { byPhone.keys.toList() }

    /** Имя контакта по номеру или null, если номера нет в книге */
    fun nameFor(phone: String?): String? {
        // The lookup key goes through the same normalization as load, so different spellings of
        // one number match; a null or empty result returns null.
        val norm = PhoneFmt.normalize(phone)
        if (norm.isEmpty()) return null
        return synchronized(byPhone) { byPhone[norm] }
    }

    /** Главное правило отображения: имя из телефона ← nickname сервера */
    fun display(nickname: String, phone: String?): String =
        nameFor(phone) ?: nickname
}
