package com.bradania.zotero.companion

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Reads RTF into a [RichDocument]: paragraphs with their formatting, headings,
 * list markers, tables, images and footnotes. RTF is a small language of
 * `\words`, `{groups}`, escaped characters and embedded binary data, and the
 * reader follows that grammar byte by byte.
 *
 * The font table and the stylesheet are read for code pages and heading
 * levels; nothing destined for them is emitted as text.
 */
object RtfParser {

    /** Destinations whose contents are not the document's words and are dropped whole. */
    private val SKIPPED_DESTINATIONS = setOf(
        "colortbl", "info", "header", "headerl", "headerr", "headerf",
        "footer", "footerl", "footerr", "footerf", "filetbl", "revtbl", "rsidtbl",
        "generator", "xmlnstbl", "listtable", "listoverridetable",
        "themedata", "colorschememapping", "latentstyles", "datastore",
        "fldinst", "pgdsctbl", "ftnsep", "ftnsepc", "ftncn", "aftnsep", "aftnsepc", "aftncn",
        "comment", "annotation", "atnid", "atnauthor", "atntime", "atnref", "atndate",
        "atnicn", "atrfstart", "atrfend", "bkmkstart", "bkmkend", "nonshppict", "shpinst",
        "shprslt", "private", "xe", "tc", "tcn", "rxe", "txe", "template", "pn",
        "pnseclvl", "userprops", "docvar", "wgrffmtfilter", "factoidname",
        "passwordhash", "formfield", "datafield", "objdata", "objclass", "objname",
        "objalias", "mmathPr", "background", "fontemb", "fontfile", "falt", "panose"
    )

    /** Control words that turn underlining on, of whatever kind. */
    private val UNDERLINES = setOf(
        "ul", "uld", "uldb", "ulw", "ulth", "uldash", "uldashd", "uldashdd", "ulwave",
        "ulhwave", "ulldash", "ulthd", "ulthdash", "ulthdashd", "ulthdashdd", "ulthldash",
        "ululdbwave"
    )

    @Suppress("ReturnCount")
    fun parse(bytes: ByteArray): RichDocument {
        val start = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte() // some writers lead with a byte order mark
        ) {
            3
        } else {
            0
        }
        var i = start
        // Leading whitespace is allowed before the header.
        while (i < bytes.size && bytes[i].toInt().toChar().isWhitespace()) i++
        val header = "{\\rtf"
        // The file must then begin with "{\rtf", checked byte by byte.
        val markerFits = bytes.size - i >= header.length &&
            header.indices.all { position -> bytes[i + position] == header[position].code.toByte() }
        if (!markerFits) throw UnreadableDocumentException("not RTF")
        return Reader(bytes, i).read()
    }

    /** The code page for each `\fcharsetN`, where one is known. */
    private fun codePageOfCharset(charset: Int): Int? = when (charset) {
        0, 2 -> 1252 // ANSI, and Symbol, which is drawn from the ANSI range
        77 -> 10000
        128 -> 932
        129 -> 949
        130 -> 1361
        134 -> 936
        136 -> 950
        161 -> 1253
        162 -> 1254
        163 -> 1258
        177 -> 1255
        178 -> 1256
        186 -> 1257
        204 -> 1251
        222 -> 874
        238 -> 1250
        254 -> 437
        255 -> 850
        else -> null
    }

    /** The JDK's names for the code pages RTF writers use, with fallbacks for the rest. */
    internal fun charsetOf(codePage: Int): Charset? {
        val candidates = when (codePage) {
            874 -> listOf("x-windows-874", "TIS-620")
            932 -> listOf("windows-31j", "MS932", "Shift_JIS")
            936 -> listOf("GBK", "x-mswin-936", "GB2312")
            949 -> listOf("x-windows-949", "EUC-KR")
            950 -> listOf("x-windows-950", "Big5")
            1361 -> listOf("x-Johab")
            10000 -> listOf("x-MacRoman")
            20127 -> listOf("US-ASCII")
            28591 -> listOf("ISO-8859-1")
            65001 -> listOf("UTF-8")
            else -> listOf("windows-$codePage", "x-windows-$codePage", "IBM$codePage", "cp$codePage", "x-IBM$codePage")
        }
        // Charset.forName throws for unsupported or illegal names; the first name the JDK supports
        // is used.
        return candidates.firstNotNullOfOrNull { runCatching { Charset.forName(it) }.getOrNull() }
    }

    private fun Char.isAsciiLetter() = this in 'a'..'z' || this in 'A'..'Z'

    /** Where the reader is writing: the body, or a note of its own. */
    private class Flow {
        val blocks = ArrayList<RichBlock>()
        val runs = ArrayList<RichRun>()
        val marker = StringBuilder()
        var noteMarker: String? = null
        var cellParagraphs = ArrayList<RichBlock.Paragraph>()
        var rowCells = ArrayList<RichBlock.Cell>()
        var rows = ArrayList<List<RichBlock.Cell>>()
    }

    /**
     * The formatting and destination in force in one group, saved when a group
     * opens and restored when it closes. The flow is shared by reference, since
     * a group that opens no new flow writes into its parent's.
     */
    private class State(
        var bold: Boolean = false,
        var italic: Boolean = false,
        var underline: Boolean = false,
        var strike: Boolean = false,
        var hidden: Boolean = false,
        var font: Int? = null,
        var uc: Int = 1,

        var dest: Dest = Dest.BODY,
        var flow: Flow,
        /** The group opened a note whose flow is closed with it. */
        var ownsFlow: Boolean = false,
        /** The style definition being read. */
        var styleDef: StyleDef? = null,
        /** The group opened the style definition, which is registered when it closes. */
        var ownsStyleDef: Boolean = false,

        var style: Int? = null,
        var inTable: Boolean = false,
        var align: RichBlock.Align = RichBlock.Align.START,
        var rtl: Boolean = false,
        /** Zero-based outline level. */
        var outline: Int? = null,
        /** List nesting level, 0 to 8. */
        var listLevel: Int = 0
    ) {
        /** A nested group inherits everything but ownership of the flow and the style definition. */
        fun copy() = State(
            bold, italic, underline, strike, hidden, font, uc, dest, flow,
            styleDef = styleDef, style = style, inTable = inTable,
            align = align, rtl = rtl, outline = outline, listLevel = listLevel
        )
    }

    private enum class Dest { BODY, SKIP, FONT_TABLE, STYLESHEET, MARKER }

    /**
     * A definition without \s keeps number 0.
     */
    private class StyleDef(var number: Int = 0, var outline: Int? = null) {
        val name = StringBuilder()
        var paragraph = true
    }

    private class Font(var charset: Int? = null, var codePage: Int? = null)

    /**
     * Reads byte by byte, because `\bin` has no terminator and so cannot be read as text,
     * and because a byte is not a character where the character belongs to a code page
     * rather than to Unicode.
     */
    private class Reader(private val bytes: ByteArray, private var i: Int) {
        fun read(): RichDocument {
            val n = bytes.size
            while (i < n) {
                // Bytes are taken unsigned, 0 to 255.
                when (val b = bytes[i].toInt() and 0xFF) {
                    '{'.code -> {
                        flushText(); openGroup(); skipAfterUnicode = 0; starred = false; i++
                    }
                    '}'.code -> {
                        flushText(); closeGroup(); skipAfterUnicode = 0; starred = false; i++
                    }
                    '\\'.code -> control()
                    '\r'.code, '\n'.code -> i++ // outside a control word these are whitespace and vanish
                    0 -> i++
                    else -> {
                        literal(b)
                        i++
                    }
                }
            }
            // Held text is flushed before the open groups close, so notes are gathered first, then
            // the body's last paragraph and table.
            flushText()
            // A file cut off before its closing braces still yields what it said.
            while (stack.isNotEmpty()) closeGroup()
            endParagraph(body, state, whenEmpty = false)
            flushTable(body)
            val body = tidy(body.blocks)
            // The rule separates body from notes and appears only when there are notes.
            return RichDocument(if (notes.isEmpty()) body else body + RichBlock.Rule + notes)
        }

        /** A byte of document text, in whatever code page is selected when it is flushed. */
        private fun literal(b: Int) {
            if (skipAfterUnicode > 0) {
                skipAfterUnicode--
                return
            }
            // While a trail byte is awaited, even an ASCII byte is held, because a double-byte
            // character's second byte can fall in the ASCII range and must be decoded with its
            // lead.
            if (b < 0x80 && !expectTrail) {
                // ASCII in an 8-bit code page is ASCII; that much is safe to take now.
                flushPending()
                text.append(b.toChar())
                return
            }
            addByte(b)
        }

        /** A byte held for decoding together with its neighbours, in the code page of the run. */
        private fun addByte(b: Int) {
            // The code page is fixed by the first held byte, so a font change cannot split a
            // character between two code pages.
            if (pending.size() == 0) pendingCodePage = currentCodePage()
            pending.write(b)
            // A lead sets the flag and the very next byte clears it, so a trail that happens to
            // lie in the lead range is never taken for a new lead.
            expectTrail = !expectTrail && pendingCodePage?.isLead(b) == true
        }

        /** Decode whatever is held, in the code page it was read in. */
        private fun flushPending() {
            if (pending.size() == 0) return
            val bytes = pending.toByteArray()
            pending.reset()
            expectTrail = false
            val codePage = pendingCodePage ?: return
            val charset = codePage.charset
            if (charset == null) {
                // A code page the JDK lacks: only its ASCII half can be read.
                for (b in bytes) {
                    // A negative Byte is 0x80 or above, outside the ASCII half.
                    if (b < 0) throw UnreadableDocumentException(
                        "code page ${codePage.number} is not available"
                    )
                }
                text.append(String(bytes, Charsets.US_ASCII))
                return
            }
            text.append(String(bytes, charset))
        }

        private fun flushText() {
            flushPending()
            if (text.isEmpty()) return
            val chunk = text.toString()
            text.setLength(0)
            val st = state
            if (st.hidden) return
            // Hidden text is discarded, not just flagged.
            when (st.dest) {
                Dest.BODY -> st.flow.runs.add(
                    RichRun(chunk, st.bold, st.italic, st.underline, st.strike)
                )
                Dest.MARKER -> {
                    // A marker set in the Symbol charset is a bullet glyph; it is
                    // kept as a single bullet.
                    val charset = fontOf(st)?.charset
                    if (charset == 2) {
                        if ('\u2022' !in st.flow.marker) st.flow.marker.append('\u2022')
                    } else {
                        st.flow.marker.append(chunk)
                    }
                }
                Dest.STYLESHEET -> st.styleDef?.name?.append(chunk)
                Dest.FONT_TABLE, Dest.SKIP -> Unit
            }
        }

        /** The font a run is set in: its own, else the document's default, else none. */
        private fun fontOf(st: State): Font? {
            // A font number missing from the font table gives no font.
            val number = st.font ?: defaultFont ?: return null
            return fonts[number]
        }

        /** The font's own code page, else its charset's, else the ANSI default. */
        private fun currentCodePage(): CodePage {
            val font = fontOf(state)
            val number = font?.codePage
                ?: font?.charset?.let(::codePageOfCharset)
                ?: ansiCodePage
            // Each code page is looked up once and its CodePage reused.
            return codePages.getOrPut(number) { CodePage(number, charsetOf(number)) }
        }

        /** One control word, its numeric parameter, and the space that may terminate it. */
        private fun control() {
            i++ // the backslash
            if (i >= bytes.size) return
            // A byte of 0x80 or above is no ASCII letter and is treated as a control symbol, which
            // does nothing.
            val c = bytes[i].toInt().toChar()
            if (!c.isAsciiLetter()) {
                i++
                symbol(c)
                return
            }
            val start = i
            while (i < bytes.size && bytes[i].toInt().toChar().isAsciiLetter()) i++
            val word = String(bytes, start, i - start, Charsets.US_ASCII)
            var param: Int? = null
            if (i < bytes.size && bytes[i].toInt().toChar().let { it == '-' || it.isDigit() }) {
                val paramStart = i
                i++
                // At most eleven characters are read, and the value is clamped to an Int.
                while (i < bytes.size && bytes[i].toInt().toChar().isDigit() && i - paramStart < 11) i++
                param = String(bytes, paramStart, i - paramStart, Charsets.US_ASCII)
                    .toLongOrNull()?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt()
            }
            // One space ends the word and is consumed; any further spaces are text.
            if (i < bytes.size && bytes[i].toInt().toChar() == ' ') i++ // the one delimiter that is part of the word
            if (word == "bin") {
                // The count is added as a Long so a huge count cannot overflow, and a negative one
                // skips nothing. The skipped bytes are never read as RTF.
                i = minOf(i.toLong() + maxOf(param ?: 0, 0), bytes.size.toLong()).toInt()
                return
            }
            // \u is a character, not a flag, and skips like one.
            if (word == "u") {
                if (skipAfterUnicode > 0) {
                    skipAfterUnicode--
                    return
                }
                flushPending()
                val code = param ?: 0
                val unit = if (code < 0) code + 0x10000 else code
                if (unit in 1..0xFFFF) text.append(unit.toChar())
                // The next uc characters, \' escapes or control words are the fallback for readers
                // without Unicode and are skipped.
                skipAfterUnicode = state.uc
                return
            }
            // A control word written as the fallback after \u is skipped like a character.
            if (skipAfterUnicode > 0) {
                skipAfterUnicode--
                return
            }
            flushText()
            val explicitStar = starred
            starred = false
            if (!explicitStar) word(word, param, explicitStar = false) else word(word, param, explicitStar = true)
        }

        /** A control symbol: the characters and the small punctuation that name themselves. */
        private fun symbol(c: Char) {
            when (c) {
                '*' -> starred = true
                '~' -> {
                    // A non-breaking space.
                    if (skipAfterUnicode > 0) {
                        skipAfterUnicode--; return
                    }; flushPending(); text.append('\u00A0')
                }
                '_' -> {
                    // A non-breaking hyphen.
                    if (skipAfterUnicode > 0) {
                        skipAfterUnicode--; return
                    }; flushPending(); text.append('\u2011')
                }
                '\'' -> {
                    // Two hex digits: a byte in the run's own code page.
                    val value = if (i + 1 < bytes.size) {
                        String(bytes, i, 2, Charsets.US_ASCII).toIntOrNull(16)
                    } else null
                    // Two characters are consumed even when they are not hex, and a value that
                    // does not parse adds no byte.
                    i = minOf(i + 2, bytes.size)
                    if (skipAfterUnicode > 0) {
                        skipAfterUnicode--; return
                    }
                    if (value != null) addByte(value) // held back until its continuation says what it is
                }
                '\\', '{', '}' -> {
                    literal(c.code)
                }
                '\r', '\n' -> {
                    flushText(); endParagraph(state.flow, state)
                }
            }
        }

        private fun word(word: String, param: Int?, explicitStar: Boolean) {
            val st = state
            // \b turns bold on, \b0 turns it off, and any other number turns it on.
            val on = param == null || param != 0
            // Control words inside a skipped destination change nothing, not even the font table
            // or styles.
            if (st.dest == Dest.SKIP) return
            when (st.dest) {
                Dest.FONT_TABLE -> {
                    when (word) {
                        "f" -> {
                            // A font is recorded even if it declares no charset, so it falls back
                            // to the ANSI code page.
                            fontBeingDefined = param; if (param != null && param !in fonts) fonts[param] = Font()
                        }
                        "fcharset" -> {
                            fontBeingDefined?.let { fonts.getOrPut(it) { Font() }.charset = param }
                        }
                        "cpg" -> {
                            fontBeingDefined?.let { fonts.getOrPut(it) { Font() }.codePage = param }
                        }
                        "fname", "falt", "panose", "fontemb", "fontfile" -> st.dest = Dest.SKIP
                        else -> if (explicitStar) st.dest =
                            Dest.SKIP // any other destination written as {\* ...}
                    }
                }
                Dest.STYLESHEET -> {
                    val style = st.styleDef
                    when (word) {
                        "s" -> style?.number = param ?: 0
                        "outlinelevel" -> style?.outline = param
                        "ds", "cs", "ts", "tsrowd" -> style?.paragraph = false
                        else -> if (explicitStar) st.dest = Dest.SKIP
                    }
                }
                Dest.BODY, Dest.MARKER -> bodyWord(word, param, on, explicitStar)
                Dest.SKIP -> Unit
            }
        }

        private fun bodyWord(word: String, param: Int?, on: Boolean, explicitStar: Boolean) {
            val st = state
            when (word) {
                "line" -> emit("\n")
                "tab" -> emit("\t")
                "emdash" -> emit("\u2014")
                "endash" -> emit("\u2013")
                "bullet" -> emit("\u2022")
                "lquote" -> emit("\u2018")
                "rquote" -> emit("\u2019")
                "ldblquote" -> emit("\u201C")
                "rdblquote" -> emit("\u201D")
                "emspace" -> emit("\u2003")
                "enspace" -> emit("\u2002")
                "qmspace" -> emit("\u2005")

                "b" -> st.bold = on
                "i" -> st.italic = on
                in UNDERLINES -> st.underline = on
                "ulnone" -> st.underline = false
                "strike", "striked" -> st.strike = on
                "plain" -> {
                    st.bold = false; st.italic = false; st.underline = false
                    st.strike = false; st.hidden = false; st.font = null
                }
                "v" -> st.hidden = on
                "f" -> st.font = param

                "ansicpg" -> if (param != null && param > 0) ansiCodePage = param
                "mac" -> ansiCodePage = 10000
                "pc" -> ansiCodePage = 437
                "pca" -> ansiCodePage = 850
                "deff" -> defaultFont = param
                "uc" -> st.uc = (param ?: 1).coerceIn(0, 16)

                "par" -> endParagraph(st.flow, st)
                "sect" -> endParagraph(st.flow, st)
                "pard" -> {
                    st.style = null
                    st.inTable = false; st.align = RichBlock.Align.START; st.rtl = false
                    st.outline = null; st.listLevel = 0
                }
                "s" -> st.style = param
                "outlinelevel" -> st.outline = param
                "ilvl" -> st.listLevel = (param ?: 0).coerceIn(0, 8)
                "intbl" -> st.inTable = true
                "qc" -> st.align = RichBlock.Align.CENTER
                "qr" -> st.align = RichBlock.Align.END
                "ql", "qj" -> st.align = RichBlock.Align.START
                "rtlpar" -> st.rtl = true
                "ltrpar" -> st.rtl = false

                "cell" -> endCell(st.flow, st)
                "nestcell" -> {
                    st.inTable = true; endParagraph(st.flow, st)
                }
                "row" -> endRow(st.flow)

                "pntext" -> {
                    // A new marker replaces whatever marker text was gathered for the paragraph.
                    st.dest = Dest.MARKER; st.flow.marker.setLength(0)
                }
                "listtext" -> {
                    st.dest = Dest.MARKER; st.flow.marker.setLength(0)
                }

                "chftn" -> noteReference(st)
                "footnote" -> openNote(st)

                "pict", "object", "do" -> {
                    // A picture or object leaves one image run and its data is not read as text.
                    image(st); st.dest = Dest.SKIP
                }
                "shp" -> image(st)
                // The picture group's contents are read through, not skipped.
                "shppict" -> Unit

                "fonttbl" -> st.dest = Dest.FONT_TABLE
                "stylesheet" -> st.dest = Dest.STYLESHEET

                in SKIPPED_DESTINATIONS -> st.dest = Dest.SKIP

                else -> if (explicitStar) st.dest = Dest.SKIP
            }
        }

        /** Text written by a control word, flushed at once in the current formatting. */
        private fun emit(s: String) {
            text.append(s); flushText()
        }

        private fun image(st: State) {
            if (st.dest == Dest.BODY && !st.hidden) {
                // Images in hidden text or non-body destinations leave no run.
                st.flow.runs.add(RichRun("", false, false, false, false, RichRun.Kind.IMAGE))
            }
        }

        /**
         * A footnote reference in the body, numbered by count. The next note
         * takes that number as its marker.
         */
        private fun noteReference(st: State) {
            // References inside notes or skipped text are not counted, so numbering follows the
            // body alone.
            if (st.flow !== body || st.dest != Dest.BODY) return
            noteCount++
            unclaimedReference = true
            st.flow.runs.add(
                RichRun(noteCount.toString(), false, false, false, false, RichRun.Kind.NOTE_REFERENCE)
            )
        }

        /**
         * A footnote opens a flow of its own, gathered into the notes when its
         * group closes. A note inside anything but the body is skipped.
         */
        private fun openNote(st: State) {
            if (st.flow !== body) {
                st.dest = Dest.SKIP; return
            }
            val note = Flow()
            // A note takes the number of the reference before it only once; a second note with no
            // new reference gets no marker.
            note.noteMarker = if (unclaimedReference) noteCount.toString() else null
            unclaimedReference = false
            // Only this group's state gets the note's flow; the parent keeps the body's, so the
            // body resumes when the group closes.
            st.flow = note
            st.ownsFlow = true
            st.dest = Dest.BODY
            // The note starts with default paragraph properties.
            st.style = null
            st.inTable = false; st.align = RichBlock.Align.START; st.rtl = false
            st.outline = null; st.listLevel = 0
        }

        private val body = Flow()
        private var state = State(flow = body)
        private val stack = ArrayList<State>()
        private val fonts = HashMap<Int, Font>()
        private val text = StringBuilder()
        private val notes = ArrayList<RichBlock>()
        private val headingOfStyle = HashMap<Int, Int>()
        private var noteCount = 0
        private var unclaimedReference = false
        private var fontBeingDefined: Int? = null
        private var ansiCodePage = 1252
        private var defaultFont: Int? = null
        private var skipAfterUnicode = 0
        private var starred = false
        private var pending = ByteArrayOutputStream()
        private var pendingCodePage: CodePage? = null
        private var expectTrail = false
        private val codePages = HashMap<Int, CodePage>()

        private fun openGroup() {
            val st = state
            stack.add(st)
            state = st.copy()
            // A style definition opens its own group before the style's number.
            if (st.dest == Dest.STYLESHEET && state.styleDef == null) {
                state.styleDef = StyleDef(); state.ownsStyleDef = true
            }
        }

        private fun closeGroup() {
            val st = state
            if (st.ownsFlow) {
                endParagraph(st.flow, st, whenEmpty = false)
                flushTable(st.flow)
                val blocks = tidy(st.flow.blocks).toMutableList()
                // The note's first paragraph carries the reference's number as its
                // marker, without the space that led its text.
                val idx = blocks.indexOfFirst { it is RichBlock.Paragraph }
                if (idx >= 0 && st.flow.noteMarker != null) {
                    val first = blocks[idx] as RichBlock.Paragraph
                    val runs = first.runs.toMutableList()
                    runs.firstOrNull()?.let {
                        // Only the first run is trimmed, and a run left empty is dropped in the
                        // next step.
                        if (it.kind == RichRun.Kind.TEXT) runs[0] = it.copy(text = it.text.trimStart())
                    }
                    val trimmed = runs.filterNot { it.kind == RichRun.Kind.TEXT && it.text.isEmpty() }
                    blocks[idx] = first.copy(runs = trimmed, marker = st.flow.noteMarker)
                }
                notes.addAll(blocks)
            }
            // Registration waits for the group's end, when the name and number have both been
            // read.
            if (st.ownsStyleDef) st.styleDef?.let(::registerStyle)
            val parent = if (stack.isNotEmpty()) stack.removeAt(stack.size - 1) else null
            // With the stack empty this is the outermost group, and the body's last paragraph is
            // kept only if it has runs.
            if (stack.isEmpty()) endParagraph(body, st, whenEmpty = false) // closing the outermost group ends the body's paragraph
            // Once the outermost group has closed, whatever follows it is skipped.
            state = parent?.takeIf { stack.isNotEmpty() } ?: State(dest = Dest.SKIP, flow = body)
        }

        /**
         * A paragraph style is a heading when it is named "heading N", "title"
         * or "subtitle", or declares an outline level.
         */
        private fun registerStyle(def: StyleDef) {
            if (!def.paragraph) return
            // "Heading 2;" becomes "heading 2", which gives level 2.
            val name = def.name.toString().trim().trimEnd(';').trim().lowercase()
            val level = HEADING_NAME.matchEntire(name)?.groupValues?.get(1)?.toInt()
                ?: when (name) {
                    "title" -> 1
                    "subtitle" -> 2
                    else -> null
                }
                // Outline levels beyond 8 are not headings.
                ?: def.outline?.takeIf { it in 0..8 }?.let { it + 1 }
            // Outline level 7 would give 8, stored as 6.
            if (level != null) headingOfStyle[def.number] = level.coerceIn(1, 6)
        }

        private fun endParagraph(flow: Flow, st: State, whenEmpty: Boolean = true) {
            val marker = flow.marker.toString().trim().takeIf(String::isNotEmpty)
            flow.marker.setLength(0)
            val runs = XmlParts.mergeRuns(flow.runs)
            flow.runs.clear()
            if (runs.isEmpty() && !whenEmpty) return
            // The paragraph's own outline level comes before its style's heading level.
            val heading = st.outline?.takeIf { it in 0..8 }?.let { (it + 1).coerceAtMost(6) }
                ?: st.style?.let(headingOfStyle::get) ?: 0
            val paragraph = RichBlock.Paragraph(
                runs, heading, marker?.takeIf { runs.isNotEmpty() }, if (marker != null) st.listLevel else 0,
                st.align, st.rtl
            )
            // A paragraph outside a table first adds any table still open, so the table comes
            // before it.
            if (st.inTable) flow.cellParagraphs.add(paragraph) else {
                flushTable(flow); flow.blocks.add(paragraph)
            }
        }

        private fun endCell(flow: Flow, st: State) {
            // A cell is always filed into a table, even without \intbl before it.
            st.inTable = true // a row that arrives bare still gets its table
            endParagraph(flow, st, whenEmpty = false)
            // Empty paragraphs are left out of the cell.
            flow.rowCells.add(RichBlock.Cell(flow.cellParagraphs.filter { it.runs.isNotEmpty() }))
            flow.cellParagraphs = ArrayList()
        }

        private fun endRow(flow: Flow) {
            // A row with no cells adds nothing.
            if (flow.rowCells.isNotEmpty()) flow.rows.add(flow.rowCells)
            flow.rowCells = ArrayList()
        }

        private fun flushTable(flow: Flow) {
            // Cells and rows still open are closed before the table is added.
            if (flow.cellParagraphs.isNotEmpty()) {
                flow.rowCells.add(RichBlock.Cell(flow.cellParagraphs)); flow.cellParagraphs = ArrayList()
            }
            endRow(flow)
            // A flow with no rows adds no table.
            if (flow.rows.isEmpty()) return
            flow.blocks.add(RichBlock.Table(flow.rows)); flow.rows = ArrayList()
        }

        /** Drops leading and trailing empty paragraphs and collapses consecutive ones into one. */
        private fun tidy(blocks: List<RichBlock>): List<RichBlock> {
            val kept = ArrayList<RichBlock>()
            for (block in blocks) {
                val empty = block is RichBlock.Paragraph && block.runs.isEmpty()
                // [empty, A, empty, empty, B, empty] keeps A, one empty paragraph and B; the
                // trailing empty goes next.
                if (empty && (kept.isEmpty() || (kept.last() as? RichBlock.Paragraph)?.runs?.isEmpty() == true)) continue
                kept.add(block)
            }
            while ((kept.lastOrNull() as? RichBlock.Paragraph)?.runs?.isEmpty() == true) kept.removeAt(kept.size - 1)
            return kept
        }

    }
    /** A code page and its charset, null where the JDK has none. */
    private class CodePage(val number: Int, val charset: Charset?) {
        val doubleByte: Boolean
            get() = number == 932 || number == 936 || number == 949 || number == 950 || number == 1361

        /** Is this the lead of a double-byte character in this code page? */
        fun isLead(b: Int) = when (number) {
            // Shift-JIS leads are 0x81 to 0x9F and 0xE0 to 0xFC.
            932 -> b in 0x81..0x9F || b in 0xE0..0xFC // Shift-JIS
            // These pages use 0x81 to 0xFE as lead bytes.
            936, 1361, 949, 950 -> b in 0x81..0xFE     // GBK, Johab, and the Korean and Traditional pages
            else -> false
        }
    }

    private val HEADING_NAME = Regex("heading ([1-9])")
}
