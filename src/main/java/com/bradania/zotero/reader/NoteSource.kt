package com.bradania.zotero.reader

import com.bradania.zotero.export.NotesLink
import java.io.ByteArrayOutputStream

/**
 * Where an imported note came from, written into the note itself as one machine-readable
 * line, the [marker]:
 *
 * ```
 * <!-- bradania:from v=1 doc="key2024" page=7 mode=pdf ann="K7" -->
 * ```
 *
 * It is an HTML comment, so the exported markdown stays clean: a plain reader sees nothing,
 * while the app turns it back into a [ReaderTarget] via [toTarget].
 */
data class NoteSource(
    /** Citekey or document id. */
    val documentId: String,
    /** Page the note refers to; written as at least 0. */
    val page: Int,
    // Optional identity fields; empty values are not written to the marker.
    val fileId: String? = null,
    val filehash: String? = null,
    val groupId: String? = null,
    // Location precision; a marker can omit all of these.
    val mode: Mode = Mode.PDF,
    val annotationId: String? = null,
    val blockId: String? = null,
    /** Character span, written as `range=first-last`. */
    val range: IntRange? = null,
    /**
     * Attributes this schema does not know. They are kept so that rewriting the marker does
     * not silently drop them.
     */
    val extra: Map<String, String> = emptyMap(),
) {
    /** The remote annotation id stored under [MANN], if present and not empty. */
    val remoteAnnotationId: String?
        get() = extra[MANN]?.takeIf { it.isNotEmpty() }

    /**
     * Reader target for this source. A blank or missing [quote] is passed on as absent, so the
     * reader still opens on the right page.
     */
    fun toTarget(quote: String?): ReaderTarget = ReaderTarget(
        page = page,
        mode = mode,
        annotationId = annotationId,
        blockId = blockId,
        range = range,
        quote = quote?.takeIf(String::isNotBlank),
        remoteAnnotationId = remoteAnnotationId,
    )

    /**
     * The marker line: `key=value` pairs joined by single spaces. Empty optional fields are
     * left out, and [extra] keys land sorted, so the same source always renders to the same
     * line. Extra keys that are known attributes or do not match [KEY] are skipped.
     */
    fun marker(): String {
        val parts = mutableListOf("v=$VERSION", quoted(Attr.DOC, documentId))
        fun optional(key: String, value: String?) {
            if (!value.isNullOrEmpty()) parts += quoted(key, value)
        }
        optional(Attr.FILE, fileId)
        optional(Attr.HASH, filehash)
        optional(Attr.GROUP, groupId)
        parts += "${Attr.PAGE}=${page.coerceAtLeast(0)}"
        parts += "${Attr.MODE}=${mode.wire}"
        optional(Attr.ANN, annotationId)
        optional(Attr.BLOCK, blockId)
        // Each end is clamped separately, so -3..5 is written as "range=0-5". A reversed span is
        // still written, but parse drops it.
        range?.let { parts += "${Attr.RANGE}=${it.first.coerceAtLeast(0)}-${it.last.coerceAtLeast(0)}" }
        for ((key, value) in extra.toSortedMap()) {
            // A known key here would be shadowed by the real attribute written earlier. A key not
            // matching KEY would not be read back at all.
            if (key !in Attr.KNOWN && KEY.matches(key)) parts += quoted(key, value)
        }
        return "$PREFIX ${parts.joinToString(" ")} -->"
    }

    enum class Mode(val wire: String) {
        PDF("pdf"),
        READING("reading");

        companion object {
            /**
             * A missing or unknown mode reads as PDF.
             */
            fun of(wire: String?): Mode = entries.firstOrNull { it.wire == wire } ?: PDF
        }
    }

    companion object {
        const val PREFIX = "<!-- bradania:from"
        const val MANN = "mann"
        private const val VERSION = 1

        /** Attribute names allowed in a marker. */
        private val KEY = Regex("[A-Za-z][A-Za-z0-9_.]*")

        // Line length is checked before regex matching so an oversized input cannot reach the scanner.
        private const val MAX_LINE = 4 * 1024
        /**
         * The lazy group with anchors leaves the spaces before the closing "-->" out of the
         * attribute text.
         */
        private val LINE = Regex("""^\s*<!--\s*rectoly:from\s+(.*?)\s*-->\s*$""")
        /**
         * A quoted value may be empty and may contain spaces. An unquoted value stops at
         * whitespace and cannot contain a quote.
         */
        private val TOKEN = Regex("""([A-Za-z][A-Za-z0-9_.]*)=(?:"([^"]*)"|([^\s"]+))""")
        /**
         * At most nine digits fit in an Int, so toInt cannot overflow here.
         */
        private val RANGE_FORM = Regex("""^(\d{1,9})-(\d{1,9})$""")

        /** Characters written as they are; every other byte is percent-encoded. */
        private const val SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._~:/+-"
        private const val HEX = "0123456789ABCDEF"

        /** Whether [line] opens with the marker prefix, whether or not it fully parses. */
        fun isMarkerLine(line: String): Boolean = line.trimStart().startsWith(PREFIX)

        /**
         * Fully parsed marker, or null. Every malformed shape reads as "no provenance", never a
         * crash: `doc` and `page` are required, lines longer than [MAX_LINE] are not read, a
         * `range` that is not an ordered span drops only itself, and unknown keys are kept in
         * [extra]. The first occurrence of a repeated key wins.
         */
        fun parse(line: String): NoteSource? = runCatching { parseOrNull(line) }.getOrNull()

        private fun parseOrNull(line: String): NoteSource? {
            // The length check comes before any regex work on the line.
            if (line.length > MAX_LINE) return null
            val match = LINE.matchEntire(line) ?: return null
            val tokens = LinkedHashMap<String, String>()
            for (token in TOKEN.findAll(match.groupValues[1])) {
                // putIfAbsent makes the first occurrence of a key win.
                tokens.putIfAbsent(
                    token.groupValues[1],
                    decode(token.groups[2]?.value ?: token.groupValues[3]),
                )
            }
            val documentId = tokens[Attr.DOC]?.takeIf(String::isNotEmpty) ?: return null
            // A negative page rejects the whole marker, while marker() writes negative pages as 0.
            val page = tokens[Attr.PAGE]?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
            val range = tokens[Attr.RANGE]?.let { form ->
                RANGE_FORM.matchEntire(form)?.let { spanned ->
                    spanned.groupValues[1].toInt()..spanned.groupValues[2].toInt()
                }?.takeIf { it.first <= it.last }
            }
            return NoteSource(
                documentId = documentId,
                page = page,
                fileId = tokens[Attr.FILE]?.takeIf(String::isNotEmpty),
                filehash = tokens[Attr.HASH]?.takeIf(String::isNotEmpty),
                groupId = tokens[Attr.GROUP]?.takeIf(String::isNotEmpty),
                mode = Mode.of(tokens[Attr.MODE]),
                annotationId = tokens[Attr.ANN]?.takeIf(String::isNotEmpty),
                blockId = tokens[Attr.BLOCK]?.takeIf(String::isNotEmpty),
                range = range,
                extra = tokens.filterKeys { it !in Attr.KNOWN },
            )
        }

        /**
         * Every parseable marker in [text], with the index of the line it sits on. Duplicates
         * are kept; which one is authoritative is up to the caller.
         */
        fun findAll(text: String): List<IndexedValue<NoteSource>> =
            text.split('\n').withIndex().mapNotNull { (index, line) ->
                parse(line)?.let { IndexedValue(index, it) }
            }

        /**
         * Source for a place resolved by [NotesLink]; its remote annotation id is kept in
         * [extra] under [MANN].
         */
        fun linkedFrom(place: NotesLink.Place): NoteSource = NoteSource(
            documentId = place.documentId,
            page = place.page,
            fileId = place.fileId,
            filehash = null,
            groupId = place.groupId,
            mode = Mode.PDF,
            extra = place.remoteAnnotationId?.let { mapOf(MANN to it) }.orEmpty(),
        )

        private fun quoted(key: String, value: String): String =
            """$key="${encode(value)}""""

        /**
         * Percent-encodes every byte of [value] outside [SAFE] as `%XX`. A `-` directly after
         * another written `-` is encoded as well, so no `--` can appear inside the HTML comment.
         * [decode] reverses it.
         */
        internal fun encode(value: String): String = buildString(value.length + 8) {
            var leading = false
            for (byte in value.toByteArray()) {
                val b = byte.toInt()
                val c = b.toChar()
                // Bytes at or above 0x80 are negative as a Kotlin Byte, so every non-ASCII UTF-8
                // byte is encoded: "é" (C3 A9) becomes "%C3%A9". '%' and '"' are outside SAFE too,
                // which keeps decode and the quoted-value pattern in step.
                val safe = b >= 0 && c in SAFE && !(leading && c == '-')
                if (safe) append(c) else {
                    // The arithmetic shift keeps the sign of a negative byte, so the high nibble
                    // must be masked back to 0..15.
                    append('%'); append(HEX[b shr 4 and 0xF]); append(HEX[b and 0xF])
                }
                // Only a written '-' arms the check, so "---" becomes "-%2D-" and the output never
                // holds "--".
                leading = safe && c == '-'
            }
        }

        /** Invalid `%` sequences are kept literally. */
        internal fun decode(value: String): String {
            // Values without '%' are returned as they are.
            if ('%' !in value) return value
            val bytes = ByteArrayOutputStream(value.length)
            var i = 0
            while (i < value.length) {
                val c = value[i]
                // A '%' with fewer than two characters after it is kept literally.
                if (c == '%' && i + 2 < value.length) {
                    val hi = Character.digit(value[i + 1], 16)
                    val lo = Character.digit(value[i + 2], 16)
                    if (hi >= 0 && lo >= 0) {
                        bytes.write(hi shl 4 or lo)
                        i += 3
                        continue
                    }
                }
                // A kept character goes in as its UTF-8 bytes, so it mixes correctly with decoded
                // bytes in the same buffer.
                for (b in c.toString().toByteArray()) bytes.write(b.toInt())
                i++
            }
            return String(bytes.toByteArray())
        }

        private object Attr {
            const val V = "v"
            const val DOC = "doc"
            const val FILE = "file"
            const val HASH = "hash"
            const val GROUP = "group"
            const val PAGE = "page"
            const val MODE = "mode"
            const val ANN = "ann"
            const val BLOCK = "block"
            const val RANGE = "range"

            /** The attributes this build writes itself; anything else goes to [extra]. */
            val KNOWN = setOf(V, DOC, FILE, HASH, GROUP, PAGE, MODE, ANN, BLOCK, RANGE)
        }
    }
}
