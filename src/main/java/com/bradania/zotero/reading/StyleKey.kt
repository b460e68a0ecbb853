package com.bradania.zotero.reading

/**
 * A document's typographic identity: which face, which size, which weight. "All text of one style"
 * means text drawn with one of these together.
 *
 * [of] rounds the size to half a point, so that small differences in rendered size do not count
 * as a style change.
 *
 * For a line, weight is derived from the face name as well as the bold flag.
 */
data class StyleKey(
    val face: String,
    val size: Float,
    val weight: FaceWeight,
) {
    companion object {
        /**
         * Use of rather than the constructor, which skips rounding.
         */
        fun of(face: String, size: Float, weight: FaceWeight): StyleKey =
            StyleKey(face, rounded(size), weight)

        fun of(line: DocumentStructureEstimator.Line): StyleKey =
            of(line.fontName, line.fontSize, faceWeight(line.fontName, line.isBold))

        /**
         * 11.74 gives 11.5, 11.76 gives 12.0; an exact quarter like 11.25 rounds up to 11.5.
         */
        fun rounded(size: Float): Float = Math.round(size * 2f) / 2f
    }
}
