package com.bradania.zotero.course

/**
 * The eight steps of the reading course with their wire ids, grouped
 * in three passes: pass 1 (steps 1-5), pass 2 (6-7) and pass 3 (8).
 */
enum class CourseStep(val wire: String, val pass: Int) {
    TITLE("title", pass = 1),
    ABSTRACT("abstract", pass = 1),
    FIGURES("figures", pass = 1),
    CONCLUSION("conclusion", pass = 1),
    SUMMARY("summary", pass = 1),
    FIGURE_LINKS("figureLinks", pass = 2),
    FIVE_ITEMS("fiveItems", pass = 2),
    METHODS("methods", pass = 3);

    companion object {
        /**
         * Returns null for a null or unknown wire id. Steps are declared in course order, and
         * byPass keeps that order within each pass.
         */
        fun fromWire(wire: String?): CourseStep? = entries.firstOrNull { it.wire == wire }

        /** Steps grouped by pass, keyed "pass1" to "pass3". */
        val byPass: Map<String, List<CourseStep>> = mapOf(
            "pass1" to entries.filter { it.pass == 1 },
            "pass2" to entries.filter { it.pass == 2 },
            "pass3" to entries.filter { it.pass == 3 },
        )
    }
}
