package com.bradania.zotero.course

import com.bradania.zotero.ai.PaperCardBuilder
import com.bradania.zotero.ai.PaperCardField
import java.text.Normalizer
import java.util.Locale

/**
 * Matches a card field's quote against page text, on-device, to tell whether
 * the lesson for that field is on this page or to name the page it is on.
 *
 * It matches against the card's `quote` because that is the span the card
 * itself vouches for.
 *
 * Pure Kotlin and Android-free.
 */
object CourseLessonCheck {

    /// How many folded characters of a quote are used as the search key.
    const val KEY_LENGTH = 48

    /** What the reader is being told, and therefore whether to act on it. */
    sealed class Verdict {
        /** The lesson is here, on this page. */
        object Here : Verdict()

        /** The lesson is elsewhere, on [page]. */
        data class LessonElsewhere(val page: Int) : Verdict()

        /** The card has no item for this field, so there is nothing to point at. */
        object CannotTell : Verdict()
    }

    /**
     * Whether [text] is the text the card actually quoted for [field].
     *
     * @param lesson the lesson whose card is checked.
     */
    fun verdict(
        text: String,
        field: PaperCardField,
        lesson: CourseLesson,
    ): Verdict {
        val item = lesson.card[field] ?: return Verdict.CannotTell
        // Folding drops case, spaces and punctuation, so "Self-Attention," and "self attention"
        // fold to the same key.
        val here = fold(text)
        // An empty folded text is contained in every quote, so without this check any page would
        // count as a hit.
        if (here.isEmpty()) return Verdict.LessonElsewhere(item.page)
        val quoted = fold(item.quote)
        // Likewise an empty folded quote is contained in every text.
        if (quoted.isEmpty()) return Verdict.LessonElsewhere(item.page)
        // Containment either way: either text may be the longer one.
        val hit = quoted.contains(here) || here.contains(quoted)
        return if (hit) Verdict.Here else Verdict.LessonElsewhere(item.page)
    }

    /**
     * The first of [paragraphs] that contains the start of [field]'s quote,
     * i.e. the place to point at.
     */
    fun quotedParagraph(
        lesson: CourseLesson,
        field: PaperCardField,
        paragraphs: List<PaperCardBuilder.Paragraph>,
    ): PaperCardBuilder.Paragraph? {
        val quote = lesson.card[field]?.quote ?: return null
        // Only the quote's first 48 folded characters are searched, so a quote that runs past one
        // paragraph still finds where it starts.
        val key = fold(quote).take(KEY_LENGTH)
        // An empty key would match the first paragraph, since every string contains it.
        if (key.isEmpty()) return null
        return paragraphs.firstOrNull { fold(it.text).contains(key) }
    }

    /** NFKC-normalized, lower-cased text with only letters and digits kept. */
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
}
