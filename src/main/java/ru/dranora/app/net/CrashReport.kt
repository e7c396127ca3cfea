/*
 * Carries the text of a crash report as one string, empty by default.
 */
package ru.dranora.app.net

data class CrashReport(val text: String = "")
