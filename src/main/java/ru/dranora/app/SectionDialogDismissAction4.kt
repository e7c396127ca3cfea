package ru.dranora.app

import androidx.appcompat.app.AlertDialog

/** Диалог папки: закрытие. */
class SectionDialogDismissAction4(private val dlg: AlertDialog) : () -> Unit {
    /**
     * Only closes the dialog; it saves nothing.
     */
    override fun invoke() = dlg.dismiss()
}
