package com.bradania.zotero.reading

/**
 * One styled-text run: [face] for the characters from [offset] (a UTF-16 index into the segment
 * text) to the next run's offset. Sorted ascending; the last run extends to the end.
 */
data class FaceRun(
    val offset: Int,
    val face: FaceClass,
) {
    companion object {
        /**
         * The face in force [offset] UTF-16 units into [text]. Whitespace at the offset is skipped;
         * [FaceClass.UNKNOWN] when only whitespace remains or the first run offset has not been
         * reached. Null when no runs were measured.
         */
        fun faceFrom(runs: List<FaceRun>, text: String, offset: Int): FaceClass? {
            if (runs.isEmpty()) return null
            var at = offset.coerceAtLeast(0)
            // The face is taken from the next visible character, not from whitespace.
            while (at < text.length && text[at].isWhitespace()) at++
            if (at >= text.length) return FaceClass.UNKNOWN
            // Relies on ascending order: the last run starting at or before [at] is the one in
            // force.
            return runs.lastOrNull { it.offset <= at }?.face ?: FaceClass.UNKNOWN
        }

        /**
         * Drops run coverage below [by] (a leading-trim of that many [Char]s) and rebases the rest;
         * the run in force at [by] now starts at 0.
         */
        fun cut(runs: List<FaceRun>, by: Int): List<FaceRun> {
            // Runs are ascending, so this is the run in force at [by]. It is -1 when every run
            // starts after [by], and then all runs are only shifted down. Example: offsets 0, 5, 9
            // cut by 6 become 0 and 3.
            val keep = runs.indexOfLast { it.offset <= by }
            return runs.mapIndexedNotNull { index, run ->
                when {
                    index < keep -> null
                    index == keep -> run.copy(offset = 0)
                    else -> run.copy(offset = run.offset - by)
                }
            }
        }

        /** Moves every run offset by [by]. */
        fun shifted(runs: List<FaceRun>, by: Int): List<FaceRun> = runs.map { it.copy(offset = it.offset + by) }
    }
}
