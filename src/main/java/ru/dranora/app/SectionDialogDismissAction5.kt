package ru.dranora.app

import androidx.appcompat.app.AlertDialog

/** Диалог папки: закрытие. */
class SectionDialogDismissAction5(private val dlg: AlertDialog) : () -> Unit {
    /**
     * Only closes the dialog, like the other closing action.
     */
    override fun invoke() = dlg.dismiss()
}
