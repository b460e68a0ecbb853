package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Reads the text of a Word 97‑2003 (`.doc`) file: the main story with its tables, then its
 * footnotes and endnotes after a rule.
 */
internal object DocParser {

    /**
     * [password] is handed to [DocEncryption] when the document is encrypted.
     *
     * @throws UnreadableDocumentException when this is not something a `.doc` file is.
     */
    fun parse(bytes: ByteArray, password: String? = null): RichDocument {
        val compound = CompoundFile(bytes)
        val main = compound.stream("WordDocument")
            ?: throw UnreadableDocumentException("no WordDocument stream")
        // The FIB reads below reach getInt(422), which needs bytes up to 425.
        if (main.size < FIB_MIN) throw UnreadableDocumentException("FIB cut short")
        val fib = ByteBuffer.wrap(main).order(ByteOrder.LITTLE_ENDIAN)
        // The mask reads the identifier unsigned; without it a stored value of 32768 or more would
        // be negative and never match.
        if (fib.getShort(0).toInt() and 0xFFFF != WORD_IDENT) {
            throw UnreadableDocumentException("not a Word binary document")
        }
        if (fib.getShort(2).toInt() and 0xFFFF < NFIB_WORD97) {
            throw UnreadableDocumentException("older than Word 97")
        }

        val flags = fib.getShort(10).toInt() and 0xFFFF
        // The FIB says which of the two table streams is the one in use.
        val tableName = if (flags and FLAG_WHICH_TABLE != 0) "1Table" else "0Table"
        var tables = compound.stream(tableName)
            ?: throw UnreadableDocumentException("no table stream")

        var wordDocument = main
        if (flags and FLAG_ENCRYPTED != 0) {
            // Read from the FIB as stored, before decryption.
            val keyHeader = fib.getInt(14)
            val reader = DocEncryption.open(
                tables,
                keyHeader,
                flags and FLAG_OBFUSCATED != 0,
                password,
            )
            // Both streams are replaced, and every read from here on uses the decrypted copies.
            wordDocument = reader.decrypt(main, FIB_MIN - 358)
            tables = reader.decrypt(tables, keyHeader)
        }

        // The FIB is read again from the decrypted stream.
        val fibmain = ByteBuffer.wrap(wordDocument).order(ByteOrder.LITTLE_ENDIAN)
        val length = fibmain.getInt(76)
        val fnLength = fibmain.getInt(80)
        val hdrLength = fibmain.getInt(84)
        val reservedLength = fibmain.getInt(88)
        val atnLength = fibmain.getInt(92)
        val ednLength = fibmain.getInt(96)
        // Each length is added up to find where a later story starts, so none may be negative.
        if (listOf(length, fnLength, hdrLength, reservedLength, atnLength, ednLength).any { it < 0 }) {
            throw UnreadableDocumentException("negative lengths")
        }

        val pieceTable = pieces(
            wordDocument, tables,
            fcClx = fibmain.getInt(418),
            lcbClx = fibmain.getInt(422),
        )
        val text = pieceTable.text
        // The body walk relies on its first length characters being present.
        if (length > text.length) throw UnreadableDocumentException("the text is shorter than the FIB says")
        checkReadable(text, length)

        // Paragraph properties, looked up by where a character sits in the main stream.
        val paragraphs = DocParagraphs.read(
            wordDocument, tables,
            fibmain.getInt(258),
            fibmain.getInt(262),
            fibmain.getInt(162),
            fibmain.getInt(166),
        )
        // Without paragraph properties mark is null and blocks guesses rows from cell marks; a cp
        // outside every piece also yields no mark.
        val mark = paragraphs?.let { table ->
            fun(cp: Int): DocParagraphs.Mark? = pieceTable.offsetOf(cp)?.let { table.at(it) }
        }

        // The endnotes follow the footnote, header, reserved and annotation stories.
        val endnoteStart = length.toLong() + fnLength + hdrLength + reservedLength + atnLength
        // getInt(526) reads bytes 526 to 529, so a shorter stream has no endnote reference table
        // and every note reference is numbered as a footnote.
        val references = if (wordDocument.size >= 530) {
            referencePositions(tables, fibmain.getInt(522), fibmain.getInt(526))
        } else {
            emptySet()
        }
        val reader = Reader(references)

        val blocks = reader.blocks(text, 0, length, mark).toMutableList()
        // Footnotes are numbered, endnotes in roman numerals; both go after the body.
        val notes = mutableListOf<RichBlock>()
        // Footnotes start right after the main text.
        notes += reader.notes(text, length, fnLength) { "${it + 1}" }
        // endnoteStart is a Long, so this sum cannot overflow; endnotes that would run past the
        // text are skipped altogether. With length 1000, fnLength 50 and the other three 0,
        // endnotes start at 1050.
        if (ednLength + endnoteStart <= text.length) {
            notes += reader.notes(
                text,
                endnoteStart.toInt(),
                ednLength,
            ) { ListNumbers.roman(it + 1) }
        }
        if (notes.isNotEmpty()) {
            // The rule goes in only when there is at least one note.
            blocks += RichBlock.Rule
            notes.forEach(blocks::add)
        }
        return RichDocument(blocks, true)
    }

    // region Text ---------------------------------------------------------------------------

    private class Piece(val cpStart: Int, val cpEnd: Int, val offset: Int, val bytesPerChar: Int)

    private class PieceTable(val text: String, private val pieces: List<Piece>) {

        /** Where a character is in the main stream, or `null` when no piece holds it. */
        fun offsetOf(cp: Int): Int? {
            val piece = pieces.firstOrNull { cp >= it.cpStart && cp < it.cpEnd } ?: return null
            // A piece that starts at cp 100 and byte 2048, with two bytes a character, puts cp 105
            // at 2048 + 5·2 = 2058.
            return piece.offset + (cp - piece.cpStart) * piece.bytesPerChar
        }
    }

    /** Reads the piece table out of the Clx and builds the text from the pieces it points at. */
    private fun pieces(mainStream: ByteArray, tables: ByteArray, fcClx: Int, lcbClx: Int): PieceTable {
        // fcClx/lcbClx are stream‑relative and cannot be taken on trust.
        if (fcClx < 0 || lcbClx <= 0 || fcClx + lcbClx.toLong() > tables.size) {
            throw UnreadableDocumentException("no piece table")
        }
        // The slice makes Clx offsets count from fcClx.
        val clx = ByteBuffer.wrap(tables, fcClx, lcbClx).slice().order(ByteOrder.LITTLE_ENDIAN)

        var i = 0
        while (i < lcbClx && clx.get(i) == 0x01.toByte()) {
            // The size field needs bytes i + 1 and i + 2 inside the Clx.
            if (i + 3 > lcbClx) throw UnreadableDocumentException("Clx cut short")
            // A Prc entry is its 0x01 byte, a 2-byte unsigned size and that many bytes: a size of
            // 10 moves i on by 13.
            i += 3 + (clx.getShort(i + 1).toInt() and 0xFFFF)
        }
        // The Pcdt needs its 0x02 byte and a 4-byte length.
        if (i + 5 > lcbClx || clx.get(i) != 0x02.toByte()) {
            throw UnreadableDocumentException("no Pcdt")
        }
        val plcLen = clx.getInt(i + 1)
        // (n+1) CPs plus n PCDs of 8 bytes add up to 4·(n+1) + 8n = 12n + 4 — a byte count
        // that is not equal to this is not a piece table.
        if (plcLen < 16 || i + 5L + plcLen > lcbClx) {
            throw UnreadableDocumentException("piece table of a strange size")
        }
        // A 40-byte PLC holds (40 − 4) / 12 = 3 pieces.
        val count = (plcLen - 4) / 12
        if ((plcLen - 4) % 12 != 0) {
            throw UnreadableDocumentException("piece table of a strange size")
        }
        val plc = i + 5

        val text = StringBuilder()
        val pieces = mutableListOf<Piece>()
        for (n in 0 until count) {
            val cpA = clx.getInt(plc + n * 4)
            val cpB = clx.getInt(plc + (n + 1) * 4)
            // Each piece must start where the text built so far ends and must not run backwards,
            // so a character position is also an index into the text, and the first piece starts
            // at 0.
            if (cpA != text.length || cpB < cpA) throw UnreadableDocumentException("pieces out of order")

            // Each PCD is 8 bytes; its fc sits 2 bytes in.
            val pcd = plc + (count + 1) * 4 + n * 8
            val fcCompressed = clx.getInt(pcd + 2)
            // Bit 30 flags a compressed piece; the low 30 bits are the offset.
            val fc = fcCompressed and 0x3FFF_FFFF
            val chars = cpB - cpA

            if (fcCompressed and FC_COMPRESSED != 0) {
                // A compressed piece stores its byte offset doubled, one byte a character: an fc
                // field of 0x40000800 gives fc 2048, and the characters start at byte 1024.
                val offset = fc / 2
                // Long arithmetic keeps offset + chars from wrapping past the check.
                if (offset + chars.toLong() > mainStream.size) {
                    throw UnreadableDocumentException("a piece runs past the stream")
                }
                text.append(String(mainStream, offset, chars, WINDOWS_1252))
                pieces += Piece(cpA, cpB, offset, 1)
            } else {
                if (fc + chars.toLong() * 2 > mainStream.size) {
                    throw UnreadableDocumentException("a piece runs past the stream")
                }
                text.append(String(mainStream, fc, chars * 2, Charsets.UTF_16LE))
                pieces += Piece(cpA, cpB, fc, 2)
            }
        }
        return PieceTable(text.toString(), pieces)
    }

    /**
     * The character positions of the endnote references; a note reference found at one of them
     * is numbered as an endnote.
     */
    private fun referencePositions(tables: ByteArray, fc: Int, lcb: Int): Set<Int> {
        // n+1 positions of 4 bytes and n entries of 2 bytes make 6n + 4 bytes.
        if (fc < 0 || lcb < 10 || fc.toLong() + lcb > tables.size || (lcb - 4) % 6 != 0) return emptySet()
        val plcf = ByteBuffer.wrap(tables, fc, lcb).slice().order(ByteOrder.LITTLE_ENDIAN)
        val count = (lcb - 4) / 6
        // Only the first count positions are references; the last one closes the table.
        return (0 until count).mapTo(HashSet()) { plcf.getInt(it * 4) }
    }

    /** Throws when the first [length] characters hold too much that is not text. */
    private fun checkReadable(text: String, length: Int) {
        if (length == 0) return
        var suspect = 0
        for (i in 0 until length) {
            val c = text[i]
            // A control character passes only when listed in WORD_MARKS; U+FFFD and unassigned
            // code points count against the text.
            val ok = (c >= ' ' || c.code in WORD_MARKS) &&
                c != '\uFFFD' && Character.getType(c) != Character.UNASSIGNED.toInt()
            if (!ok) suspect++
        }
        // More than one character in twenty that is not text means these bytes are not text.
        if (suspect.toLong() * 20 > length) throw UnreadableDocumentException("the text does not read as text")
    }

    // endregion
    // region The walk -----------------------------------------------------------------------

    /**
     * Turns spans of the text into blocks; a note reference at one of [endnoteReferences] is
     * numbered as an endnote, any other as a footnote.
     */
    private class Reader(private val endnoteReferences: Set<Int>) {
        /**
         * These counters carry over between calls of blocks on the same Reader.
         */
        private var endnotes = 0
        private var footnotes = 0

        /**
         * Walks [length] characters of the text from [start].  Without [marks], table rows are
         * guessed from the cell marks alone.
         */
        fun blocks(
            text: String,
            start: Int,
            length: Int,
            marks: ((Int) -> DocParagraphs.Mark?)? = null,
        ): List<RichBlock> {
            val out = mutableListOf<RichBlock>()

            // With marks: the rows read so far and the row being read.
            var rows = mutableListOf<List<RichBlock.Cell>>()
            var row = mutableListOf<RichBlock.Cell>()
            // The paragraphs of the cell being read.
            var cell = mutableListOf<RichBlock.Paragraph>()
            // Without marks: the cells read so far, an empty one closing each row.
            var cells = mutableListOf<List<RichBlock.Paragraph>>()
            // Without marks: two cell marks in a row end a row, and a paragraph after that
            // ends the table.
            var wentUpLevel = false

            var line = mutableListOf<RichRun>()
            val text_ = StringBuilder()

            // Field instructions are dropped and their results kept; a field stays in its
            // instructions until its separator.
            val field = mutableListOf<Boolean>()
            // A nested field is dropped while any enclosing field is still in its instructions.
            fun dropping() = field.any { it }

            fun takeRun() {
                if (text_.isNotEmpty()) {
                    line.add(RichRun(text_.toString()))
                    text_.setLength(0)
                }
            }

            fun takeParagraph(): RichBlock.Paragraph {
                takeRun()
                return RichBlock.Paragraph(line).also {
                    line = mutableListOf()
                }
            }

            fun endTable() {
                if (marks != null) {
                    // A cell left open goes into the row as it is.
                    if (cell.isNotEmpty()) {
                        row.add(RichBlock.Cell(cell.filter { it.runs.isNotEmpty() }))
                        cell = mutableListOf()
                    }
                    if (row.isNotEmpty()) {
                        rows.add(row)
                        row = mutableListOf()
                    }
                    // Rows of only empty cells are left out, and no table is emitted when none
                    // remain.
                    val table = rows.filter { r -> r.any { it.paragraphs.isNotEmpty() } }
                    if (table.isNotEmpty()) out += RichBlock.Table(table)
                    rows = mutableListOf()
                    return
                }
                if (cell.isNotEmpty()) cells.add(cell)
                cell = mutableListOf()
                if (cells.isEmpty()) return
                rowsOf(cells).takeIf { it.isNotEmpty() }?.let { out += RichBlock.Table(it) }
                cells = mutableListOf()
                // The next table starts without a pending row end.
                wentUpLevel = false
            }

            fun endParagraph(cp: Int, close: Boolean) {
                val block = takeParagraph()

                if (marks != null) {
                    val mark = marks(cp)
                    if (mark?.inTable == true) {
                        // A paragraph inside a cell stays with the cell.
                        cell.add(block)
                        return
                    }
                    endTable()
                    when {
                        // An empty paragraph ended by a page break is dropped.
                        !close && block.runs.isEmpty() -> return
                        mark != null && mark.heading > 0 && block.runs.isNotEmpty() ->
                            out += block.copy(heading = mark.heading)
                        else -> out += block
                    }
                    return
                }

                // Without marks, a paragraph belongs to the table until a row has just ended.
                if (cells.isNotEmpty() && !wentUpLevel) {
                    cell.add(block)
                    return
                }
                endTable()
                if (close || block.runs.isNotEmpty()) out += block
            }

            // The end is clamped to the text: start 1050 and length 200 on 1100 characters stop at
            // 1100. The Long keeps start + length from wrapping.
            val end = (start.toLong() + length).coerceAtMost(text.length.toLong()).toInt()
            for (cp in start until end) {
                val c = text[cp]
                when (c) {
                    '\u0013' -> field += true
                    // After the separator comes the field's result.
                    '\u0014' -> if (field.isNotEmpty()) field[field.size - 1] = false
                    '\u0015' -> field.removeLastOrNull()
                    else -> {
                        // Field marks themselves never reach the text.
                        if (dropping()) continue
                        when (c) {
                            '\r' -> endParagraph(cp, close = true)

                            // A page break ends a paragraph only when there is one to end.
                            '\u000C' -> {
                                if (text_.isNotEmpty() || line.isNotEmpty()) endParagraph(cp, close = false)
                            }

                            // A cell mark closes a cell.
                            '\u0007' -> {
                                val paragraphs = (cell + takeParagraph()).filter { it.runs.isNotEmpty() }
                                cell = mutableListOf()
                                if (marks == null) {
                                    cells.add(paragraphs)
                                    // The second of two adjacent cell marks stores an empty entry,
                                    // which rowsOf reads as the end of a row.
                                    wentUpLevel = cp > start && text[cp - 1] == '\u0007'
                                    continue
                                }
                                val mark = marks(cp)
                                // A row-end mark adds no cell; text before it in the open cell is
                                // dropped.
                                if (mark == null || !mark.rowEnd) {
                                    row.add(RichBlock.Cell(paragraphs))
                                    continue
                                }
                                // The mark that ends a row closes the row.
                                if (row.isNotEmpty()) rows.add(row)
                                row = mutableListOf()
                            }

                            // What Word writes as a line break inside a paragraph.
                            '\u000B' -> text_.append('\n')

                            '\t' -> text_.append('\t')

                            '\u0002' -> {
                                takeRun()
                                val edn = cp in endnoteReferences
                                // The counters are raised before use, so numbering starts at 1 and
                                // runs on across the walk.
                                val marker = if (edn) ListNumbers.roman(++endnotes) else "${++footnotes}"
                                line.add(
                                    RichRun(
                                        marker,
                                        kind = RichRun.Kind.NOTE_REFERENCE,
                                    )
                                )
                            }

                            // A picture's anchor or a drawn object.
                            '\u0001', '\u0008' -> {
                                takeRun()
                                line.add(RichRun("", kind = RichRun.Kind.IMAGE))
                            }

                            // A hyphen that must not break its line.
                            '\u001E' -> text_.append('\u2011')

                            // Characters of a symbol font sit in the private use area; the
                            // common bullet glyphs become a bullet, the rest are dropped.
                            in '\uF020'..'\uF0FF' -> if (c.code in SYMBOL_BULLETS) text_.append('\u2022')

                            // Other control characters are dropped.
                            else -> if (c >= ' ') text_.append(c)
                        }
                    }
                }
            }

            // Text after the last paragraph mark.
            val last = takeParagraph()
            if (last.runs.isNotEmpty()) {
                // Trailing text joins a table still open, so the endTable below closes the table
                // with it.
                if (if (marks != null) row.isNotEmpty() else cells.isNotEmpty() && !wentUpLevel) {
                    cell.add(last)
                } else {
                    endTable()
                    out += last
                }
            }
            // A table still open at the end is always flushed.
            endTable()

            return tidy(out)
        }

        /**
         * Rows guessed out of a run of cells in which an empty entry closes each row: a grid
         * when every row is as wide as the first, otherwise split at each empty entry.
         */
        private fun rowsOf(cells: List<List<RichBlock.Paragraph>>): List<List<RichBlock.Cell>> {
            val width = cells.size
            val end = cells.indexOfFirst { it.isEmpty() }
            // Twelve entries whose first empty one is at index 3 give 4 columns and 3 rows,
            // provided entries 3, 7 and 11 are all empty.
            val columns = (end + 1).takeIf { end in 1..63 && width % it == 0 }
                ?.takeIf { c -> (0 until width / c).all { cells[it * c + (c - 1)].isEmpty() } }
            val rows = mutableListOf<List<RichBlock.Cell>>()
            if (columns != null) {
                for (r in 0 until width / columns) {
                    // Each row's closing empty entry is left out; empty cells inside later rows
                    // stay, where splitting at each empty entry would cut the row.
                    val row = (0 until columns - 1).map { c -> RichBlock.Cell(cells[r * columns + c]) }
                    rows += row
                }
            } else {
                var r = mutableListOf<RichBlock.Cell>()
                for (c in cells) {
                    if (c.isEmpty()) {
                        if (r.isNotEmpty()) rows += r
                        r = mutableListOf()
                    } else r.add(RichBlock.Cell(c))
                }
                if (r.isNotEmpty()) rows += r
            }
            return rows.filter { r -> r.any { it.paragraphs.isNotEmpty() } }
        }

        /** Drops empty paragraphs at the start and the end, and all but one of each run of them. */
        private fun tidy(blocks: List<RichBlock>): List<RichBlock> {
            val out = mutableListOf<RichBlock>()
            for (block in blocks) {
                if (block is RichBlock.Paragraph && block.runs.isEmpty()) {
                    val last = out.lastOrNull()
                    // A table counts as content, so one empty paragraph after it is kept.
                    if (last == null || (last is RichBlock.Paragraph && last.runs.isEmpty())) {
                        continue
                    }
                }
                out += block
            }
            while (out.lastOrNull().let { it is RichBlock.Paragraph && it.runs.isEmpty() }) out.removeAt(out.lastIndex)
            return out
        }

        /**
         * The notes in a span of the text, a paragraph each; a paragraph that starts with its
         * note's own reference mark is headed by [marker].
         *
         * @param marker the head of a note's paragraph, by its position among the notes.
         */
        fun notes(
            text: String,
            start: Int,
            length: Int,
            marker: (Int) -> String,
        ): List<RichBlock> {
            if (length <= 0 || start >= text.length) return emptyList()
            val out = mutableListOf<RichBlock>()
            var ordinal = 0
            // A fresh Reader keeps the marks inside the notes from advancing this reader's
            // footnote and endnote counters.
            for (block in Reader(emptySet()).blocks(text, start, length)) {
                // Tables inside notes are skipped.
                val p = block as? RichBlock.Paragraph ?: continue
                if (p.runs.isEmpty()) continue

                val takesMark = p.runs.first().kind == RichRun.Kind.NOTE_REFERENCE
                val runs = (if (takesMark) p.runs.drop(1) else p.runs).toMutableList()
                // The space after the note's own mark goes.
                run {
                    val i = runs.firstOrNull() ?: return@run
                    // Only a text run right after the note's own mark is trimmed.
                    if (takesMark && i.kind == RichRun.Kind.TEXT)
                        runs[0] = i.copy(text = i.text.trimStart())
                }
                val text = runs.filterNot { it.kind == RichRun.Kind.TEXT && it.text.isEmpty() }
                // A paragraph that held only its mark is dropped.
                if (text.isEmpty()) continue
                // ordinal advances only for paragraphs headed by a mark, so a note's later
                // paragraphs get no marker, and the second headed paragraph gets marker(1).
                val head = if (takesMark) marker(ordinal++) else null
                out += RichBlock.Paragraph(
                    runs = text,
                    marker = head,
                )
            }
            return out
        }
    }

    // endregion

    private const val BULLET = '\u2022'
    private const val CELL_MARK = 7
    private const val DRAWN_OBJECT = 8
    private const val FC_COMPRESSED = 0x40000000
    private const val FIB_MIN = 426
    private const val FIELD_BEGIN = 19
    private const val FIELD_END = 21
    private const val FIELD_SEPARATOR = 20
    private const val FLAG_ENCRYPTED = 0x100
    private const val FLAG_OBFUSCATED = 0x8000
    private const val FLAG_WHICH_TABLE = 0x200
    private const val LINE_BREAK = 11
    private const val NB_HYPHEN = '\u2011'
    private const val NFIB_WORD97 = 193
    private const val NON_BREAKING_HYPHEN = 30
    private const val NOTE_REFERENCE = 2
    private const val PAGE_BREAK = 12
    private const val PARAGRAPH = 13
    private const val PICTURE = 1
    private const val TAB = 9
    private const val WORD_IDENT = 42476

    private val WINDOWS_1252 = Charset.forName("windows-1252")

    /** Symbol-font characters that are bullets. */
    private val SYMBOL_BULLETS = setOf(61623, 61607, 61548, 61550, 61656, 61692, 61558)

    /** Control characters that Word's text legitimately holds. */
    private val WORD_MARKS = setOf(1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 19, 20, 21, 30, 31)
}
