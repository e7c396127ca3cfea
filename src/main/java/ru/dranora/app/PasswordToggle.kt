/*
 * Adds a tap-to-reveal eye icon to a password field. attach keeps a local shown flag, render
 * applies the matching text transformation and end icon, and the touch listener flips the flag
 * when a finger lifts over that icon.
 */
package ru.dranora.app

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.widget.EditText

/** Показать/скрыть пароль по тапу на правый icon-eye. */
object PasswordToggle {
    fun attach(et: EditText) {
        var shown = false
        fun render() {
            et.transformationMethod =
                if (shown) HideReturnsTransformationMethod.getInstance()
                else PasswordTransformationMethod.getInstance()
            et.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, if (shown) R.drawable.ic_eye_off else R.drawable.ic_eye, 0)
            et.compoundDrawablePadding = 16
            et.setSelection(et.text?.length ?: 0)
        }
        render()
        et.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) {
                val drawable = et.compoundDrawablesRelative.getOrNull(2) ?: et.compoundDrawables.getOrNull(2)
                // The end drawable sits in slot 2, and the hit zone starts intrinsicWidth pixels
                // before the end padding; with a 600-pixel field, 24 end padding and a 48-pixel
                // icon, any x of 528 or more toggles.
                if (drawable != null && e.x >= et.width - et.paddingEnd - drawable.intrinsicWidth) {
                    shown = !shown; render(); et.performClick(); return@setOnTouchListener true
                }
            }
            false
        }
    }
}
