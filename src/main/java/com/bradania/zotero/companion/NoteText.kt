package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * A note file's text with `\n` line ends, remembering how the file wrote it (charset, byte
 * order mark, CRLF), so that an edit is saved the way the file was.
 *
 * [editable] is false when the bytes are not valid in the charset they claim: the text shown is
 * a best reading, and saving it would change bytes the user never touched.
 */
class NoteText(
    val text: String,
    private val charset: Charset = Charsets.UTF_8,
    private val bom: Boolean = false,
    private val crlf: Boolean = false,
    val editable: Boolean = true,
) {
    /** [text] encoded as this note was: its charset, its byte order mark and its line ends. */
    fun encode(text: String): ByteArray {
        val lines = if (crlf) text.replace("\r\n", "\n").replace("\n", "\r\n") else text
        val body = lines.toByteArray(charset)
        return if (bom) bomOf(charset) + body else body
    }

    companion object {
        private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        private val UTF16LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
        private val UTF16BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())

        private fun bomOf(charset: Charset): ByteArray = when (charset) {
            Charsets.UTF_16LE -> UTF16LE_BOM
            Charsets.UTF_16BE -> UTF16BE_BOM
            else -> UTF8_BOM
        }

        private fun ByteArray.startsWith(prefix: ByteArray) =
            size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

        /** Reads a note file: UTF-8 unless a byte order mark says UTF-16; bytes that are not text read as Windows-1252. */
        fun decode(bytes: ByteArray): NoteText {
            val (charset, skip) = when {
                bytes.startsWith(UTF8_BOM) -> Charsets.UTF_8 to 3
                bytes.startsWith(UTF16LE_BOM) -> Charsets.UTF_16LE to 2
                bytes.startsWith(UTF16BE_BOM) -> Charsets.UTF_16BE to 2
                else -> Charsets.UTF_8 to 0
            }
            val strict = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val raw = try {
                strict.decode(ByteBuffer.wrap(bytes, skip, bytes.size - skip)).toString()
            } catch (_: CharacterCodingException) {
                // Not the charset it claims: shown as Windows-1252, and left alone on disk.
                val text = String(bytes, skip, bytes.size - skip, Charset.forName("windows-1252"))
                return NoteText(text.replace("\r\n", "\n"), editable = false)
            }
            return NoteText(raw.replace("\r\n", "\n"), charset, skip > 0, "\r\n" in raw)
        }
    }
}
