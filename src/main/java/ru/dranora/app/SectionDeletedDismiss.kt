package ru.dranora.app

import androidx.appcompat.app.AlertDialog

/** Диалог раздела: закрытие после удаления. */
class SectionDeletedDismiss(private val dlg: AlertDialog) : () -> Unit {
    /**
     * Only closes the dialog, like the other closing action.
     */
    override fun invoke() = dlg.dismiss()
}
