package com.bradania.zotero.reading.habit

import com.bradania.zotero.ai.PaperCardField

/**
 * One block of a started paper, the unit of the reading plan.
 */
sealed interface PlanUnit {
    data object Pass1 : PlanUnit

    data object Figures : PlanUnit

    data class Find(val field: PaperCardField) : PlanUnit

    data object Pass3 : PlanUnit

    /** The reading pass this unit belongs to. */
    val pass: Int
        get() = when (this) {
            Pass1 -> 1
            // Figures and every Find together make up pass 2.
            Figures, is Find -> 2
            Pass3 -> 3
        }

    /** The wire name. */
    val wire: String
        get() = when (this) {
            // These strings must match the ones of() parses, or units stop round-tripping.
            Pass1 -> "pass1"
            Figures -> "figures"
            is Find -> "find.${this.field.key}"
            Pass3 -> "pass3"
        }

    /**
     * The order is Pass1, Figures, one Find per field in PaperCardField order, then Pass3.
     */
    companion object {
        /** Every unit, in order. */
        val all: List<PlanUnit> =
            listOf(Pass1, Figures) + PaperCardField.entries.map(::Find) + Pass3

        /**
         * Null, unknown names and find names with no matching field key all give null.
         */
        fun of(wire: String?): PlanUnit? = when {
            wire == null -> null
            wire == "pass1" -> Pass1
            wire == "figures" -> Figures
            wire == "pass3" -> Pass3
            wire.startsWith("find.") ->
                PaperCardField.entries.firstOrNull { it.key == wire.removePrefix("find.") }
                    ?.let(::Find)

            else -> null
        }
    }
}
