package com.bradania.zotero.translation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a translation must keep of the source's math and quantities, and when scripts may be painted. */
class TranslationMathTest {

    /** A dropped minus or operator is a changed formula; the same symbols in other words are not. */
    @Test
    fun mathChangesAreCaught() {
        val source = "The loss is L = −log p(y|x) + λ‖w‖²."
        assertFalse(TranslationMathFidelity.compare(source, "Der Verlust ist L = −log p(y|x) + λ‖w‖².").differs)
        assertTrue(TranslationMathFidelity.compare(source, "Der Verlust ist L = log p(y|x) + λ‖w‖².").differs)
        assertTrue(TranslationMathFidelity.compare(source, "Der Verlust ist L − log p(y|x) + λ‖w‖².").differs)
    }

    /** Footnote-style scripts in prose may be painted; beside real math, or a lone Greek letter, they may not. */
    @Test
    fun scriptsArePaintedOnlyInProse() {
        assertTrue(TranslationPaintMath.reading("Transformers² changed the field → quickly.").setsScriptsAsTypography)
        assertFalse(TranslationPaintMath.reading("We set x² = 4 in the model.").setsScriptsAsTypography)
        assertFalse(TranslationPaintMath.reading("The rate λ is fixed.").setsScriptsAsTypography)
        assertTrue(TranslationPaintMath.reading("Measured in μm with care.").setsScriptsAsTypography)
    }

    /** Every number of the source must come back, whatever the decimal mark. */
    @Test
    fun quantitiesAreKept() {
        val reading = TranslationPaintMath.reading("We trained 12 layers on 3.5 million pairs.")
        assertTrue(reading.keepsQuantities("Wir trainierten 12 Schichten mit 3,5 Millionen Paaren."))
        assertFalse(reading.keepsQuantities("Wir trainierten 12 Schichten mit 35 Millionen Paaren."))
        assertEquals("x2+y2", TranslationMathFidelity.withScriptsFlattened("x²+y²"))
    }

    /** A repeat the source itself carries as often is no stutter, also where its run starts inside an earlier partial copy. */
    @Test
    fun repeatsTheSourceCarriesAreNoStutter() {
        val block = intArrayOf(1, 2, 1)
        val tokens = IntArray(33) { block[it % 3] }
        assertNull(TranslationDecoding.repetition(tokens, intArrayOf(1, 2) + tokens))
        assertNull(TranslationChecks.repetition("ha ho ha ha ho ha ha ho ha ha ho ha", "ha ho ha ho ha ha ho ha ha ho ha ha ho ha"))
    }

    /** A line of symbols with no words is a formula; a sentence with an equals sign is prose. */
    @Test
    fun equationFragments() {
        assertTrue(TranslationMathFidelity.isEquationFragment("λ = −b + √(b²−4ac)"))
        assertTrue(TranslationMathFidelity.isEquationFragment("P(A|B)"))
        assertFalse(TranslationMathFidelity.isEquationFragment("We set the threshold = 0.5 throughout."))
    }
}
