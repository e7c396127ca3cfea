package ru.dranora.app

import androidx.appcompat.app.AlertDialog

/** Диалог раздела: закрытие после сохранения. */
class SectionSavedDismiss(private val dlg: AlertDialog) : () -> Unit {
    /**
     * Only closes the dialog; it saves nothing.
     */
    override fun invoke() = dlg.dismiss()
}
