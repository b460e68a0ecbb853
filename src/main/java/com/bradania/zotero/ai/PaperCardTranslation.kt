package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTargetLanguage
import java.util.concurrent.ConcurrentHashMap

/**
 * Card sentence collection, source language detection and translation cache
 * keys for paper cards.
 */
object PaperCardTranslation {

    val cache = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * A regenerated card gets a new creation time or model ID, so its key changes and earlier
     * translations are not reused.
     */
    fun cacheKey(card: PaperCardSidecar.SidecarCard, language: TranslationTargetLanguage): String =
        "${card.madeAtEpochSeconds}|${card.modelID}|${language.code}"

    /**
     * Every distinct sentence on the card, field by field, each listed once.
     */
    fun sentences(card: PaperCard): List<String> =
        PaperCardField.entries
            .flatMap { field -> card.sentences(field).map { it.text } }
            .distinct()

    /**
     * The card's source language, detected from a sample of its sentences.
     * Falls back to the paper passages when the sample is too short to
     * call a language.
     */
    fun sourceLanguage(card: PaperCard): String {
        val sample = TranslationSourceLanguage.sample(sentences(card)).joinToString("\n")
        // Samples under 40 characters are too short to call a language, so the paper passages
        // decide instead.
        return if (sample.length < 40) paperLanguage(card)
        else TranslationSourceLanguage.detect(sample, "en")
    }

    /**
     * The language detected from the paper passages, read in passage order.
     */
    fun paperLanguage(card: PaperCard): String =
        TranslationSourceLanguage.detect(card.passages.sortedBy { it.number }.map { it.text })

    fun offers(card: PaperCard, language: TranslationTargetLanguage): Boolean {
        // A card whose sentences are all blank has nothing to translate.
        if (sentences(card).joinToString(" ").isBlank()) return false
        // Translation is offered only when the detected source differs from the target language.
        return !TranslationSourceLanguage.sameLanguage(sourceLanguage(card), language.code)
    }
}
