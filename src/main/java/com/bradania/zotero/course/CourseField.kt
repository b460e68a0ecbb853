/*
 * Enumerates course subject fields, each tied to a short wire string that fromWire maps back to
 * its entry.
 */
package com.bradania.zotero.course

/**
 * Subject category of a course paper.
 */
enum class CourseField(val wire: String) {
    CS("cs"),
    MATH("math"),
    CHEM("chem"),
    ENG("eng"),
    BIO("bio"),
    MED("med"),
    PSY("psy"),
    ECON("econ"),
    SOC("soc"),
    HUM("hum"),
    JA("ja");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "CS" or any unlisted string returns null.
         */
        fun fromWire(wire: String?): CourseField? =
            entries.firstOrNull { it.wire == wire }
    }
}
