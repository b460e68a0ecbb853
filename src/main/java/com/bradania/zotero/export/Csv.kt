package com.bradania.zotero.export

object Csv {
    /** UTF-8 byte order mark. */
    val BOM: ByteArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

    /**
     * RFC 4180 style: CRLF after every row, fields quoted when they contain comma, quote, CR or LF
     * or have leading or trailing whitespace, embedded quotes doubled. A ragged row is padded with
     * empty cells to the longest row in the table.
     */
    fun encode(rows: List<List<String>>): String {
        // Every row is padded to the widest row. No rows gives width 0 and an empty string.
        val width = rows.maxOfOrNull { it.size } ?: 0
        val sb = StringBuilder()
        rows.forEach { row ->
            (0 until width).forEach { i ->
                if (i > 0) sb.append(',')
                // A missing trailing cell is written as an empty field.
                sb.append(field(row.getOrElse(i) { "" }))
            }
            // The last row also ends in CRLF.
            sb.append("\r\n")
        }
        return sb.toString()
    }

    /** UTF-8 bytes of [encode], prefixed with [BOM] when [bom] is set. */
    fun bytes(rows: List<List<String>>, bom: Boolean = true): ByteArray {
        val body = encode(rows).toByteArray(Charsets.UTF_8)
        // The BOM lets spreadsheet programs detect UTF-8 instead of a local code page.
        return if (bom) BOM + body else body
    }

    /**
     * Quoting padded values keeps readers that trim unquoted fields from dropping spaces. For
     * example, a"b becomes "a""b".
     */
    private fun field(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\r' || it == '\n' } || value != value.trim()) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }

    /**
     * Tab-separated form of the same table, padded like [encode]. A run of tabs, newlines or
     * carriage returns inside a cell collapses to one space.
     */
    fun tsv(rows: List<List<String>>): String {
        // TSV rows are joined with "\n", without a trailing newline and without quoting.
        val width = rows.maxOfOrNull { it.size } ?: 0
        return rows.joinToString("\n") { row ->
            (0 until width).joinToString("\t") { i ->
                row.getOrElse(i) { "" }.replace(Regex("[\\t\\r\\n]+"), " ")
            }
        }
    }
}
