package com.bradania.zotero.reading

// What a font's name says about the text drawn in it.
enum class FaceClass {
    UNKNOWN,

    // The face the surrounding prose is set in.
    TEXT,

    // A styled variant of a face: italic, oblique, slanted or heavier, by name or by the weight of
    // a variable-font instance.
    ITALIC,

    // The roman faces TeX sets mathematics in (cmr, rtxr, txr, lmroman).
    MATH_ROMAN,

    // Everything else that is mathematics: TeX's math italic, symbol and extension fonts, and
    // AMS's symbol fonts.
    MATH,
    ;

    companion object {
        private val MATH_FONT_MARKERS = listOf(
            // TeX's math italic, symbol and extension fonts.
            "cmmi", "cmsy", "cmex", "cmbsy", "cmmib",
            // AMS's symbol fonts.
            "msam", "msbm",
            "math", "symbol", "esint", "rsfs", "eufm", "eufb", "eusm", "eusb",
            "wasy",
            "stmary", "txsy", "txex", "txmi", "rtxmi", "rtxbmi", "txbsy",
            "pxsy", "pxex", "pxmi", "rpxmi",
            "mtmi", "mtsy", "mtex", "mtmib", "mtbsy",
        )

        private val MATH_ROMAN_MARKERS = listOf(
            "cmr", "rtxr", "txr", "rpxr", "pxr", "lmroman",
        )

        // Names of italic, oblique, slanted or heavier variants.
        private val VARIABLE_FACE_MARKERS = listOf(
            "ital", "oblique", "slant",
            "bold", "cmbx", "medi", "demi", "black", "heavy",
            "cmti", "cmsl",
            "sfti", "sfbx", "sfbi", "sfsl",
            "rtxb", "rtxi", "rpxb", "rpxi", "-it",
        )

        // Names of typewriter and monospaced faces.
        private val TYPEWRITER_MARKERS = listOf(
            "cmtt", "cmitt", "cmsltt", "cmtcsc",
            "sftt", "sfit", "sfst", "sftc",
            "lmtt", "txtt", "pxtt",
            "courier", "nimbusmon", "typewriter", "monospace", "consolas",
            "menlo", "monaco",
            "inconsolata", "sourcecodepro", "firacode", "lucidaconsole",
            "lettergothic",
        )

        // Whether the name is that of a monospaced face.
        fun isTypewriterFace(name: String): Boolean {
            val lowered = name.lowercase()
            // American Typewriter is not read as monospaced.
            if ("americantypewriter" in lowered) return false
            // A name ending in "mono" in any casing counts, such as "ptmono".
            if (TYPEWRITER_MARKERS.any { it in lowered } || lowered.endsWith("mono")) return true
            // "Mono" in the name's own casing, not followed by a lowercase letter.
            var from = 0
            while (true) {
                // "FiraMonoBold" matches, since "M" is not lowercase. "Monotype" does not, since
                // "t" follows, and the search moves on past it.
                val at = name.indexOf("Mono", from)
                if (at < 0) return false
                from = at + 4
                val next = name.getOrNull(from)
                if (next == null || !next.isLowerCase()) return true
            }
        }

        fun isMathFontName(lowered: String): Boolean = MATH_FONT_MARKERS.any { it in lowered }

        fun ofFontNamed(name: String): FaceClass {
            val lowered = name.lowercase()
            // The order settles names that match several lists: maths beats a styled marker, and a
            // styled marker beats math roman.
            if (isMathFontName(lowered)) return MATH
            if (VARIABLE_FACE_MARKERS.any { it in lowered }) return ITALIC
            if (MATH_ROMAN_MARKERS.any { it in lowered }) return MATH_ROMAN

            // Variable-font instances carry their weight in the name as `_wght` and hex digits in
            // 16.16 fixed point; a weight of 600 or more counts as a styled face.
            val wght = lowered.indexOf("_wght").takeIf { it >= 0 }
                ?.let { lowered.substring(it + "_wght".length) }
                ?.takeWhile { it in '0'..'9' || it in 'a'..'f' }
                ?.toULongOrNull(16)
            // For example, "_wght2580000" reads as 0x2580000, and 0x2580000 / 0x10000 = 600, so it
            // is styled. No hex digits, or more than 16, give null and leave the face as TEXT.
            if (wght != null && wght / 0x10000uL >= 600uL) return ITALIC

            return TEXT
        }

        // Classifies each font by its name. With a count per font, the most used font that is not
        // maths is the body: if it is a math roman, every math roman is read as TEXT, and every
        // font of the body's name is TEXT.
        fun classes(
            fonts: List<String>,
            counts: IntArray,
        ): Array<FaceClass> {
            val classes = Array(fonts.size) { ofFontNamed(fonts[it]) }
            // When the counts don't line up with the fonts, the classes by name alone are
            // returned.
            if (counts.size != fonts.size) return classes
            // The first of equally used fonts wins.
            val body = counts.indices.filter { classes[it] != MATH }
                .maxByOrNull { counts[it] } ?: return classes
            if (classes[body] == MATH_ROMAN) {
                for (i in classes.indices) if (classes[i] == MATH_ROMAN) classes[i] = TEXT
            }
            // The body's own name becomes TEXT even when its name read as styled, and so do
            // repeated entries of that name.
            for (i in fonts.indices) if (fonts[i] == fonts[body]) classes[i] = TEXT
            return classes
        }
    }
}
