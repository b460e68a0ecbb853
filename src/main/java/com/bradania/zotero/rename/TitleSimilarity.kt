/*
 * Compares two titles by first normalizing them to lowercase words, then scoring word-set overlap
 * as shared words over the union, and counting titles as matching when the score reaches
 * THRESHOLD.
 */
package com.bradania.zotero.rename

import java.text.Normalizer
import java.util.Locale

/** Fuzzy title comparison: overlap of the normalized word sets against [THRESHOLD]. */
object TitleSimilarity {
    const val THRESHOLD = 0.86

    private val MARKS = "".toRegex()
    private val NON_ALPHANUMERIC = "".toRegex()

    fun normalize(raw: String): String = Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace(MARKS, "")
        .lowercase(Locale.ROOT)
        .split(NON_ALPHANUMERIC)
        .filter { it.isNotEmpty() }
        .joinToString(" ")

    fun score(a: String, b: String): Double {
        val ta = a.split(*charArrayOf()).filter { it.isNotEmpty() }.toSet()
        val tb = b.split(*charArrayOf()).filter { it.isNotEmpty() }.toSet()
        return score(ta, tb)
    }

    /**
     * An empty set on either side scores 0. For example, {a,b,c} against {a,b,d} has 2 common and
     * 3+3-2=4 in the union, giving 0.5, well under 0.86.
     */
    fun score(ta: Set<String>, tb: Set<String>): Double {
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val (small, large) = if (ta.size <= tb.size) ta to tb else tb to ta
        val common = small.count { it in large }
        val union = ta.size + tb.size - common
        return if (union == 0) 0.0 else common.toDouble() / union
    }

    /**
     * Titles whose normalized form is under 4 characters never match, whatever their score.
     */
    fun matches(a: String, b: String): Boolean {
        val na = normalize(a)
        val nb = normalize(b)
        if (na.length < 4 || nb.length < 4) return false
        return score(na, nb) >= THRESHOLD
    }
}
