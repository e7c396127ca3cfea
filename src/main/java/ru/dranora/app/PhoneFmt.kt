package ru.dranora.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Форматирование RU-телефона: остаются только цифры, ведущая «8» заменяется на «7»,
 * спереди ставится «+».
 */
object PhoneFmt {
    /** Произвольный ввод → канонический «+7XXXXXXXXXX» или пустая строка, если номер не распознан. */
    fun normalize(raw: String?): String {
        val d = (raw ?: "").filter { it.isDigit() }
        val n = when {
            d.length == 11 && d[0] == '8' -> "7" + d.substring(1)
            // Ten digits are taken as a number without the country code, e.g. 9001234567 →
            // +79001234567.
            d.length == 10 -> "7$d"
            d.length == 11 && d[0] == '7' -> d
            else -> return ""
        }
        return "+$n"
    }

    /** Форматирование телефона по ходу ввода: не больше 11 цифр, «+» спереди. */
    fun formatInput(raw: String?): String {
        var d = (raw ?: "").filter { it.isDigit() }
        if (d.isEmpty()) return ""
        if (d[0] == '8') d = "7" + d.substring(1)   // ведущая 8 заменяется на 7
        if (d[0] != '7') d = "7$d"                  // добавляем код страны 7
        // Truncation comes after prefixing, so the 11 includes the leading 7 and extra digits are
        // dropped.
        if (d.length > 11) d = d.substring(0, 11)
        return "+$d"
    }
}

/** Живое форматирование телефона при вводе (PhoneFmt.formatInput). */
class PhoneInputWatcher(private val field: EditText) : TextWatcher {
    private var busy = false
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // setText below re-enters this callback; the flag stops the recursion.
        if (busy) return
        val formatted = PhoneFmt.formatInput(s?.toString())
        if (formatted != s?.toString()) {
            busy = true
            field.setText(formatted)
            // The cursor always goes to the end, so editing mid-number jumps it there.
            field.setSelection(formatted.length)
            busy = false
        }
    }
}
