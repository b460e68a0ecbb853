/*
 * Builds indented JSON text. string escapes and quotes a value, number prints whole doubles
 * without a fraction, and objectOf and arrayOf insert already-encoded members raw, indented by
 * depth.
 */
package com.bradania.zotero.reading

import kotlin.math.abs
import kotlin.math.floor

object JsonText {
    fun string(value: String, escapeSlashes: Boolean = true): String = buildString { appendString(value, escapeSlashes) }

    fun StringBuilder.appendString(value: String, escapeSlashes: Boolean) {
        append('"')
        for (char in value) {
            when (char) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '/' -> {
                    if (escapeSlashes) append("\\/") else append(char)
                }
                else -> {
                    if (char.code < 0x20) append(String.format("\\u%04x", char.code))
                    else append(char)
                }
            }
        }
        append('"')
    }

    /**
     * Finite whole values under 1e15 print as Long, so 3.0 gives 3, while 2.5, NaN and infinities
     * use Double.toString.
     */
    fun number(value: Double): String = if (
        value == floor(value) &&
        !value.isInfinite() &&
        abs(value) < 1e15
    ) value.toLong().toString() else value.toString()
    fun objectOf(fields: Map<String, String>, depth: Int): String =
        fields.entries.map { (key, value) -> "${string(key)} : $value" }.container('{', '}', depth)

    fun arrayOf(values: List<String>, depth: Int): String = values.container('[', ']', depth)

    private fun List<String>.container(open: Char, close: Char, depth: Int): String {
        val child = "  ".repeat(depth + 1)
        val current = "  ".repeat(depth)
        // An empty container still spans lines: at depth 1 it gives the open sign, a blank line,
        // two spaces, then the close sign.
        return if (isEmpty()) "$open\n\n$current$close"
        else joinToString(",\n", "$open\n", "\n$current$close") { "$child$it" }
    }
}
