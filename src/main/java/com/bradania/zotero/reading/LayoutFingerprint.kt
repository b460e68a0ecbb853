package com.bradania.zotero.reading

import com.bradania.zotero.observability.UsageMeter
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Non-content layout facts: the template signal. Producer/creator,
 * font family NAMES, page box, page count band, inferred column
 * count, body-size band, margin band, estimator VERSION and
 * classifier anomalies.
 */
data class LayoutFingerprint internal constructor(
    /** Sanitized producer product, or null. */
    val producer: String?,
    /** Sanitized creator product, or null. */
    val creator: String?,
    /** Sorted, de-duplicated family names. */
    val fonts: List<String>,
    val pageWidthMm: Int,
    val pageHeightMm: Int,
    /** Page-count band. */
    val pages: String,
    /** 1 or 2, from paragraph rect geometry. */
    val columns: Int,
    /** Modal line size in 0.5pt bands. */
    val bodyFontSize: Double,
    /** Median text-band top/bottom, % of the page height from the top. */
    val textTopPercent: Int,
    val textBottomPercent: Int,
    val estimatorVersion: Int,
    val appVersion: String,
    val anomalies: Map<String, Int>,
    /** 16-char digest of producer|fonts|boxMm; also an event parameter. */
    val templateSignature: String,
) {
    /**
     * 16-char digest of the template signature plus the body shape
     * (estimator version, column count, body-size band, text band,
     * anomalies).
     */
    val digest: String
        get() = hex(
            "$templateSignature|$estimatorVersion|$columns|$bodyFontSize|" +
                "$textTopPercent|$textBottomPercent|$anomalyList",
            16,
        )

    /**
     * Keys are sorted so the digest and parameters do not depend on map order: {b=2, a=1} gives
     * "a:1;b:2".
     */
    private val anomalyList: String
        get() = anomalies.keys.sorted().joinToString(";") { "$it:${anomalies[it] ?: 0}" }

    /** JSON representation with sorted keys; a null producer or creator is left out. */
    fun json(): String {
        // The sorted map emits keys alphabetically, so equal fingerprints produce identical text
        // whatever the assignment order.
        val fields = sortedMapOf<String, String>()
        // Values are already rendered as number text, so they are passed without quoting.
        fields["anomalies"] = JsonText.objectOf(
            anomalies.toSortedMap().mapValues { it.value.toString() },
            1,
        )
        fields["appVersion"] = JsonText.string(appVersion)
        fields["bodyFontSize"] = JsonText.number(bodyFontSize)
        fields["columns"] = columns.toString()
        creator?.let { fields["creator"] = JsonText.string(it) }
        fields["estimatorVersion"] = estimatorVersion.toString()
        fields["fonts"] = JsonText.arrayOf(fonts.map { JsonText.string(it) }, 1)
        fields["pageHeightMm"] = pageHeightMm.toString()
        fields["pageWidthMm"] = pageWidthMm.toString()
        fields["pages"] = JsonText.string(pages)
        producer?.let { fields["producer"] = JsonText.string(it) }
        fields["templateSignature"] = JsonText.string(templateSignature)
        fields["textBottomPercent"] = textBottomPercent.toString()
        fields["textTopPercent"] = textTopPercent.toString()
        return JsonText.objectOf(fields, 0)
    }

    fun jsonObject(): JSONObject = JSONObject(json())

    /** String parameters describing the fingerprint. */
    val signalParameters: Map<String, String>
        get() = mapOf(
            "signature" to templateSignature,
            "producer" to (producer ?: "none"),
            "creator" to (creator ?: "none"),
            "fonts" to fonts.take(8).joinToString(","),
            "fonts_hash" to fontsDigest(fonts),
            "font_count" to fonts.size.toString(),
            "page" to "${pageWidthMm}x$pageHeightMm",
            "pages" to pages,
            "columns" to columns.toString(),
            "body_size" to String.format(Locale.ROOT, "%.1f", bodyFontSize),
            "text_top" to textTopPercent.toString(),
            "text_bottom" to textBottomPercent.toString(),
            "estimator" to estimatorVersion.toString(),
            "anomalies" to anomalyList.ifEmpty { "none" },
            "anomaly_count" to anomalies.values.sum().toString(),
        )

    /** Allowlist words: the key words plus the letter runs inside the fingerprint's fields. */
    val allowedWords: Set<String>
        get() {
            // The word set is a copy, so KEY_WORDS itself is never changed.
            val words = KEY_WORDS.toMutableSet()
            (listOfNotNull(producer, creator) + fonts + anomalies.keys +
                listOf(pages, appVersion, templateSignature)).forEach {
                words.addAll(letterRuns(it))
            }
            return words
        }

    /** The raw facts one file contributes. */
    data class Facts(
        val producer: String? = null,
        val creator: String? = null,
        val fontNames: List<String> = emptyList(),
        val pageBoxes: Map<Int, MediaBox> = emptyMap(),
        val pageCount: Int = pageBoxes.size,
    ) {
        val pageHeights: Map<Int, Double> get() = pageBoxes.mapValues { it.value.height }
    }

    /** Bottom-left-origin point rect, as the classifier AST uses. */
    data class Rect(
        val page: Int,
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double,
    ) {
        val width: Double get() = maxX - minX
        val midX: Double get() = (minX + maxX) / 2.0
    }

    data class Line(val fontSize: Double?, val utf16Length: Int)

    data class Block(val kind: String, val rects: List<Rect>, val lines: List<Line> = emptyList())

    data class MediaBox(val x: Double, val y: Double, val width: Double, val height: Double) {
        val maxY: Double get() = y + height
        val midX: Double get() = x + width / 2.0
    }

    companion object {
        /** Body-size band width in points. */
        const val BODY_SIZE_STEP_PT: Double = 0.5

        /** Page size band edge in millimetres. */
        const val PAGE_SIZE_STEP_MM: Int = 5

        /** At most this many sorted, de-duplicated font families survive. */
        const val MAX_FONTS: Int = 24

        /** Each family name is truncated to this many characters. */
        const val MAX_FONT_NAME_LENGTH: Int = 32

        /** At most this many producer/creator characters survive. */
        const val MAX_PRODUCT_LENGTH: Int = 48

        /**
         * A null AST gives no blocks: one column, body size 0.0 and text band 0 to 0.
         */
        fun make(
            facts: Facts,
            ast: JSONObject?,
            anomalies: Map<String, Int>,
            estimatorVersion: Int = 39,
            appVersion: String,
        ): LayoutFingerprint =
            make(
                facts,
                ast?.let { blocks(it) }.orEmpty(),
                anomalies,
                estimatorVersion,
                appVersion,
            )

        fun make(
            facts: Facts,
            blocks: List<Block>,
            anomalies: Map<String, Int>,
            estimatorVersion: Int = 39,
            appVersion: String,
        ): LayoutFingerprint {
            // The signature is built from the sanitized producer and families, never from the raw
            // names.
            val producer = product(facts.producer)
            val creator = product(facts.creator)
            val fonts = families(facts.fontNames)
            val page = pageSizeMm(facts.pageBoxes)
            val band = textBand(blocks, facts.pageBoxes)
            return LayoutFingerprint(
                producer = producer,
                creator = creator,
                fonts = fonts,
                pageWidthMm = page.first,
                pageHeightMm = page.second,
                pages = UsageMeter.Band.pages(facts.pageCount),
                columns = columns(blocks, facts.pageBoxes),
                bodyFontSize = bodyFontSize(blocks),
                textTopPercent = band.first,
                textBottomPercent = band.second,
                estimatorVersion = estimatorVersion,
                appVersion = appVersion,
                anomalies = anomalies,
                templateSignature = signature(producer, fonts, page.first, page.second),
            )
        }

        /** 16-char digest of the sanitized producer, the font families and the page size. */
        fun signature(
            producer: String?,
            fonts: List<String>,
            pageWidthMm: Int,
            pageHeightMm: Int,
        ): String = hex("${producer.orEmpty()}|${fonts.joinToString(",")}|${pageWidthMm}x$pageHeightMm", 16)

        /**
         * This keeps 8 hex digits (32 bits), shorter than the signature.
         */
        private fun fontsDigest(fonts: List<String>): String = hex(fonts.joinToString(","), 8)

        /**
         * The result is lowercase SHA-256 hex of the UTF-8 bytes, cut to the requested digits; 16
         * digits are 64 bits.
         */
        private fun hex(material: String, digits: Int): String =
            MessageDigest.getInstance("SHA-256")
                .digest(material.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(digits)

        fun product(raw: String?): String? {
            val trimmed = raw?.let { SwiftText.trim(it, SwiftText::isWhitespaceOrNewline) }
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            val lower = trimmed.lowercase()
            // Anything that looks like an email, a path, a URL or licence/user text rejects the
            // whole value rather than being filtered. Any text containing "user" in any case is
            // rejected.
            if ("@" in trimmed || "\\" in trimmed || trimmed.startsWith("/") ||
                "://" in trimmed || "~/" in trimmed ||
                "licen" in lower || "registered to" in lower || "user" in lower
            ) return null

            // A bracket naming a build is dropped whole; for Apple producers
            // the system name, its leading version number and the
            // "Quartz PDFContext" part are kept.
            val withoutBuild = withoutBuild(trimmed)
            // Only the leading number of a dotted version survives, so "Acrobat 11.0.23" becomes
            // "Acrobat 11" and minor releases share one product.
            val withoutVersion = VERSION_NUMBER.replace(withoutBuild, "\$1")
            val characters = PRODUCT_CHARACTERS
            // Characters outside PRODUCT_CHARACTERS are dropped one by one, including non-ASCII
            // letters and full-width brackets.
            val filtered = buildString(withoutVersion.length) {
                withoutVersion.forEach { if (it in characters) append(it) }
            }
            // The value is null when filtering leaves nothing but spaces.
            val collapsed = filtered.replace(SPACES, " ").trim(' ').takeIf { it.isNotEmpty() }
                ?: return null
            return collapsed.take(MAX_PRODUCT_LENGTH)
        }

        /**
         * Drop the build identifier without dropping the producer.
         * Brackets naming a build are replaced by a space. When the text
         * before "Quartz PDFContext" starts with an Apple system name, it is
         * reduced to that name and the first run of digits after it.
         */
        private fun withoutBuild(raw: String): String {
            val largeEnough = BUILD_IN_BRACKETS.replace(raw, " ")
            // Without "Quartz PDFContext" the text is returned with only the build brackets
            // removed.
            val at = largeEnough.indexOf(QUARTZ_CONTEXT).takeIf { it >= 0 } ?: return largeEnough
            val head = largeEnough.substring(0, at)
            // The system name must start the head exactly and with matching case. Leading
            // whitespace is already trimmed by product().
            val os = APPLE_SYSTEMS.firstOrNull { head.startsWith(it) } ?: return largeEnough
            // "macOS Version 14.2 (Build 23C64) Quartz PDFContext" has its build bracket replaced
            // by a space, so the head is "macOS Version 14.2", the version is "14", and the result
            // is "macOS 14 Quartz PDFContext".
            val version = head.substring(os.length)
                .dropWhile { it !in '0'..'9' }
                .takeWhile { it in '0'..'9' }
            return "$os${if (version.isNotEmpty()) " $version" else ""} ${largeEnough.substring(at)}"
        }

        // "Quartz PDFContext" is the PDF writer Apple printed the file with,
        // and it is the producer signal worth keeping.
        private const val QUARTZ_CONTEXT = "Quartz PDFContext"

        // A bracket, ASCII or full-width, that names its build.
        private val BUILD_IN_BRACKETS =
            "[(（][^()（）]*(?:[Bb][Uu][Ii][Ll][Dd]|ビルド)[^()（）]*[)）]".toRegex()

        // Apple system names matched at the start of a Quartz producer.
        private val APPLE_SYSTEMS =
            listOf("Mac OS X", "macOS", "iPadOS", "iOS", "visionOS")

        // Dotted run of decimal digits (Unicode Nd); only the leading number is kept.
        private val VERSION_NUMBER = Regex("(\\p{Nd}+)\\.\\p{Nd}+(\\.\\p{Nd}+)*")
        private val SPACES = Regex(" +")
        private val PRODUCT_CHARACTERS: Set<Char> =
            (('a'..'z') + ('A'..'Z') + ('0'..'9') + " .-_+/:(),".toList()).toSet()

        /**
         * The set is sorted before the cap, so the 24 kept are the first in case-sensitive order
         * (uppercase before lowercase), not the first seen.
         */
        fun families(fontNames: List<String>): List<String> =
            fontNames.mapNotNull { family(it) }.toSortedSet().take(MAX_FONTS)

        fun family(fontName: String): String? {
            var name = fontName
            // This strips a subset tag of six uppercase letters and '+'. "ABCDEF+Times-Bold"
            // becomes "Times-Bold", then "Times" at the first '-'.
            if (name.length > 7 && name[6] == '+' &&
                name.take(6).all { it in 'A'..'Z' }
            ) {
                name = name.drop(7)
            }
            name = name.takeWhile { it != '-' && it != ',' }
            val trimmed = SwiftText.trim(name, SwiftText::isWhitespace)
            if (trimmed.isEmpty()) return null
            val allowed = FONT_CHARACTERS
            // Unlike product(), one disallowed character rejects the whole name. A bare "ABCDEF+"
            // keeps its '+' and so yields null.
            if (trimmed.any { it !in allowed }) return null
            return trimmed.take(MAX_FONT_NAME_LENGTH)
        }

        private val FONT_CHARACTERS: Set<Char> =
            (('a'..'z') + ('A'..'Z') + ('0'..'9') + " ._".toList()).toSet()

        /**
         * This picks the most frequent rounded size, with ties going to the larger area, and
         * returns 0 to 0 with no boxes. The Long product keeps the area from overflowing Int.
         */
        fun pageSizeMm(pageBoxes: Map<Int, MediaBox>): Pair<Int, Int> =
            pageBoxes.values
                .groupingBy { roundedMm(it.width) to roundedMm(it.height) }
                .eachCount()
                .maxWithOrNull(compareBy({ it.value }, { it.key.first.toLong() * it.key.second }))
                ?.key
                ?: (0 to 0)

        /**
         * 612 pt is 215.9 mm, which rounds to 215. 792 pt is 279.4 mm, which rounds to 280. 595.28
         * pt rounds to 210.
         */
        fun roundedMm(points: Double): Int =
            (roundHalfAway(points * 25.4 / 72.0 / PAGE_SIZE_STEP_MM) * PAGE_SIZE_STEP_MM).toInt()

        private val PARAGRAPH = DocumentStructureEstimator.BlockKind.PARAGRAPH.wire

        /**
         * Two columns when at least half of the pages with two or more
         * paragraph rects have a median rect narrower than half the page
         * and rects on both sides of the page midpoint.
         */
        fun columns(blocks: List<Block>, pageBoxes: Map<Int, MediaBox>): Int {
            val rectsByPage = HashMap<Int, MutableList<Rect>>()
            for (block in blocks) {
                if (block.kind == PARAGRAPH) {
                    for (rect in block.rects) {
                        rectsByPage.getOrPut(rect.page) { mutableListOf() }.add(rect)
                    }
                }
            }
            var twoColumnPages = 0
            var consideredPages = 0
            for ((pageIndex, rects) in rectsByPage) {
                val box = pageBoxes[pageIndex] ?: continue
                // A page needs at least two paragraph rects and a positive width to count at all.
                if (rects.size < 2 || box.width <= 0) continue
                consideredPages += 1
                val widths = rects.map { it.width }.sorted()
                // For an even count this takes the upper median: widths 100, 200, 300, 400 give
                // 300.
                val medianWidth = widths[widths.size / 2]
                // Both comparisons are strict, so a rect centred exactly on the midpoint counts
                // for neither side.
                val leftHalf = rects.any { it.midX < box.midX }
                val rightHalf = rects.any { it.midX > box.midX }
                if (medianWidth < box.width * 0.5 && leftHalf && rightHalf) {
                    twoColumnPages += 1
                }
            }
            if (consideredPages == 0) return 1
            // A tie goes to two columns: 2 of 4 considered pages gives 2. With no considered page
            // the result is 1.
            return if (twoColumnPages * 2 >= consideredPages) 2 else 1
        }

        fun bodyFontSize(blocks: List<Block>): Double {
            val weight = HashMap<Double, Int>()
            for (block in blocks) {
                if (block.kind != PARAGRAPH) continue
                for (line in block.lines) {
                    val size = line.fontSize ?: continue
                    // This also rejects NaN, zero and negative sizes.
                    if (!(size > 0)) continue
                    // 10.3 pt gives 20.6, rounded to 21, so the band is 10.5. 10.2 pt gives band
                    // 10.0.
                    val band = roundHalfAway(size / BODY_SIZE_STEP_PT) * BODY_SIZE_STEP_PT
                    // Lines are weighted by length, and a zero-length line still weighs 1.
                    weight[band] = (weight[band] ?: 0) + maxOf(line.utf16Length, 1)
                }
            }
            // A weight tie goes to the larger band. With no paragraph lines the result is 0.0.
            return weight.entries.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key ?: 0.0
        }

        /**
         * Median top/bottom of the text blocks per page as a percentage
         * from the top; header/footer and unknown blocks are excluded.
         */
        fun textBand(blocks: List<Block>, pageBoxes: Map<Int, MediaBox>): Pair<Int, Int> {
            // Rects use a bottom-left origin, so the top of the text is the largest maxY.
            val topmost = HashMap<Int, Double>()    // largest maxY
            val bottommost = HashMap<Int, Double>() // smallest minY
            for (block in blocks) {
                if (!isTextBlock(block)) continue
                for (rect in block.rects) {
                    topmost[rect.page] = maxOf(topmost[rect.page] ?: Double.NEGATIVE_INFINITY, rect.maxY)
                    bottommost[rect.page] = minOf(bottommost[rect.page] ?: Double.POSITIVE_INFINITY, rect.minY)
                }
            }
            val tops = ArrayList<Int>()
            val bottoms = ArrayList<Int>()
            for ((pageIndex, top) in topmost) {
                val box = pageBoxes[pageIndex] ?: continue
                // A bottom always exists where a top does; both maps are filled together.
                val bottom = bottommost[pageIndex] ?: continue
                if (box.height <= 0) continue
                tops.add(percentFromTop(top, box))
                bottoms.add(percentFromTop(bottom, box))
            }
            return median(tops) to median(bottoms)
        }

        private fun percentFromTop(y: Double, box: MediaBox): Int {
            // On a box at y 0 with height 792, a top at 720 is (792 - 720) / 792 = 0.09, which
            // rounds to 9 percent. Text outside the box is clamped to 0 or 100.
            val fromTop = (box.maxY - y) / box.height
            return roundHalfAway(fromTop.coerceIn(0.0, 1.0) * 100.0).toInt()
        }

        /** False for header/footer and unknown blocks. */
        private fun isTextBlock(block: Block): Boolean =
            block.kind != DocumentStructureEstimator.BlockKind.HEADER_FOOTER.wire &&
                block.kind != DocumentStructureEstimator.BlockKind.UNKNOWN.wire

        /**
         * This is the upper median for an even count, and 0 when no page qualifies.
         */
        private fun median(values: List<Int>): Int =
            if (values.isEmpty()) 0 else values.sorted()[values.size / 2]

        /** Rounds half away from zero. */
        private fun roundHalfAway(value: Double): Double =
            if (value < 0) -Math.round(-value).toDouble() else Math.round(value).toDouble()

        fun blocks(ast: JSONObject): List<Block> {
            val array = ast.optJSONArray("blocks") ?: return emptyList()
            val result = ArrayList<Block>()
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped. A missing "kind" becomes an empty
                // string, which is neither a paragraph nor excluded from the text band.
                val block = array.optJSONObject(index) ?: continue
                result.add(
                    Block(
                        kind = block.optString("kind"),
                        rects = rects(block.optJSONArray("quads")),
                        lines = lines(block.optJSONArray("lineMap")),
                    ),
                )
            }
            return result
        }

        private fun rects(quads: JSONArray?): List<Rect> {
            if (quads == null) return emptyList()
            val result = ArrayList<Rect>()
            for (index in 0 until quads.length()) {
                val quad = quads.optJSONObject(index) ?: continue
                val topLeft = quad.optJSONObject("top_left") ?: continue
                val bottomRight = quad.optJSONObject("bottom_right") ?: continue
                // Min and max are taken below, so corner order does not matter. A missing
                // coordinate reads as NaN and drops the quad.
                val x1 = topLeft.optDouble("x")
                val y1 = topLeft.optDouble("y")
                val x2 = bottomRight.optDouble("x")
                val y2 = bottomRight.optDouble("y")
                if (listOf(x1, y1, x2, y2).any { it.isNaN() }) continue
                result.add(
                    Rect(
                        page = quad.optInt("page"),
                        minX = minOf(x1, x2),
                        minY = minOf(y1, y2),
                        maxX = maxOf(x1, x2),
                        maxY = maxOf(y1, y2),
                    ),
                )
            }
            return result
        }

        private fun lines(lineMap: JSONArray?): List<Line> {
            if (lineMap == null) return emptyList()
            val result = ArrayList<Line>()
            for (index in 0 until lineMap.length()) {
                val line = lineMap.optJSONObject(index) ?: continue
                // A missing size reads as NaN and becomes null. A missing length reads as 0.
                val size = line.optDouble("fontSize")
                result.add(
                    Line(
                        fontSize = if (size.isNaN()) null else size,
                        utf16Length = line.optInt("utf16Length"),
                    ),
                )
            }
            return result
        }

        /** Classifier anomalies as {code: count}, from the audit report; empty without one. */
        fun anomalies(report: DocumentStructureAudit.Report?): Map<String, Int> =
            report?.pagesByCode.orEmpty()

        /** Maximal runs of at least three letters (counted in code points), for the allowlist. */
        fun letterRuns(json: String): Set<String> {
            val out = HashSet<String>()
            val run = StringBuilder()
            var runLength = 0
            fun flush() {
                // Runs of one or two letters are dropped.
                if (runLength >= 3) out.add(run.toString())
                run.setLength(0)
                runLength = 0
            }
            var index = 0
            while (index < json.length) {
                val codePoint = json.codePointAt(index)
                index += Character.charCount(codePoint)
                if (Character.isAlphabetic(codePoint)) {
                    run.appendCodePoint(codePoint)
                    runLength++
                } else {
                    flush()
                }
            }
            flush()
            return out
        }

        // The fingerprint's own keys: static identifiers, not user
        // content, so they are always allowed.
        val KEY_WORDS: List<String> =
            listOf(
                "producer", "creator", "fonts", "pageWidthMm",
                "pageHeightMm", "pages", "columns", "bodyFontSize",
                "textTopPercent", "textBottomPercent", "estimatorVersion",
                "appVersion", "anomalies", "templateSignature",
            )

        /** Parses a stored fingerprint; null when corrupt. */
        fun fromJson(text: String): LayoutFingerprint? = runCatching {
            // Any missing required key or wrong type throws, and runCatching turns that into null.
            // A missing producer, creator or anomalies object is allowed.
            val value = JSONObject(text)
            val fonts = value.getJSONArray("fonts")
            val anomalyObject = value.optJSONObject("anomalies")
            LayoutFingerprint(
                producer = value.optString("producer").takeIf { value.has("producer") },
                creator = value.optString("creator").takeIf { value.has("creator") },
                fonts = List(fonts.length()) { index -> fonts.getString(index) },
                pageWidthMm = value.getInt("pageWidthMm"),
                pageHeightMm = value.getInt("pageHeightMm"),
                pages = value.getString("pages"),
                columns = value.getInt("columns"),
                bodyFontSize = value.getDouble("bodyFontSize"),
                textTopPercent = value.getInt("textTopPercent"),
                textBottomPercent = value.getInt("textBottomPercent"),
                estimatorVersion = value.getInt("estimatorVersion"),
                appVersion = value.getString("appVersion"),
                anomalies = anomalyObject
                    ?.let { o -> o.keys().asSequence().associateWith { o.getInt(it) }.toSortedMap() }
                    .orEmpty(),
                templateSignature = value.getString("templateSignature"),
            )
        }.getOrNull()
    }
}
