/*
 * Turns reading-guide events into analytics signals. Each extension on Analytics builds one event
 * name under the "Guide." prefix and a string-to-string map of parameters, then passes both to
 * signal. Typed arguments are sent through their wire property, and PaperCardField through its
 * key, so every parameter value reaches signal as a string. Booleans go through the private flag
 * helper. No state is kept here, and each call sends exactly one signal.
 */
@file:JvmName("AnalyticsReadingGuideKt")

package com.bradania.zotero.observability

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideAIPlaces
import com.bradania.zotero.reading.guide.ReadingGuideLink

fun Analytics.guideOffered(paper: GuidePaper) {
  signal("Guide.offered", mapOf("paper" to paper.wire))
}

fun Analytics.guideStarted(paper: GuidePaper, via: GuideVia) {
  signal("Guide.started", mapOf("paper" to paper.wire, "via" to via.wire))
}

// The pass number is clamped to the three guide passes.
fun Analytics.guidePassCompleted(pass: Int, paper: GuidePaper) {
  // The clamp is applied before toString, so a pass of 0 is sent as "1" and a pass of 7 as "3".
  // The parameter is therefore always "1", "2" or "3".
  signal(
    "Guide.passCompleted",
    mapOf("pass" to pass.coerceIn(1, 3).toString(), "paper" to paper.wire),
  )
}

fun Analytics.guideSummaryWritten(paper: GuidePaper) {
  signal("Guide.summaryWritten", mapOf("paper" to paper.wire))
}

fun Analytics.guideItemChecked(field: PaperCardField, outcome: GuideOutcome, paper: GuidePaper, card: Boolean) {
  // The card boolean is sent as a string, so true becomes "1" and false becomes "0", the same as
  // the other boolean parameters in this file.
  signal(
    "Guide.itemChecked",
    mapOf("field" to field.key, "outcome" to outcome.wire, "paper" to paper.wire, "card" to card.flag()),
  )
}

fun Analytics.guideItemFound(field: PaperCardField, level: ReadingGuide.CheckLevel, paper: GuidePaper, card: Boolean) {
  signal(
    "Guide.itemFound",
    mapOf("field" to field.key, "level" to level.wire, "paper" to paper.wire, "card" to card.flag()),
  )
}

fun Analytics.guidePaperRead(paper: GuidePaper, card: Boolean) {
  signal("Guide.paperRead", mapOf("paper" to paper.wire, "card" to card.flag()))
}

fun Analytics.guideOwnWordsWritten(field: PaperCardField, mode: ReadingGuide.OwnWordsMode, paper: GuidePaper) {
  signal("Guide.ownWordsWritten", mapOf("field" to field.key, "mode" to mode.wire, "paper" to paper.wire))
}

fun Analytics.guideComparedWithCard(field: PaperCardField, paper: GuidePaper) {
  signal("Guide.comparedWithCard", mapOf("field" to field.key, "paper" to paper.wire))
}

fun Analytics.guideDefinitionOpened(via: GuideDefinitionVia, paper: GuidePaper) {
  signal("Guide.definitionOpened", mapOf("via" to via.wire, "paper" to paper.wire))
}

fun Analytics.guideQuoteTranslated(quote: GuideQuote, paper: GuidePaper) {
  signal("Guide.quoteTranslated", mapOf("quote" to quote.wire, "paper" to paper.wire))
}

// The role marks were switched on or off.
fun Analytics.guideRoleMarksSet(shown: Boolean) {
  signal("Guide.roleMarksSet", mapOf("shown" to shown.flag()))
}

// The AI places offer was shown (with the reason it appeared), and the user's choice from it.
fun Analytics.guideAIPlacesShown(reason: ReadingGuideAIPlaces.Reason) {
  signal("Guide.aiPlacesShown", mapOf("reason" to reason.wire))
}

fun Analytics.guideAIPlaceChosen(choice: ReadingGuideAIPlaces.Way) {
  signal("Guide.aiPlaceChosen", mapOf("choice" to choice.wire))
}

// A guide link was opened: how it was reached and what it opened.
fun Analytics.guideLinkOpened(via: ReadingGuideLink.Via, open: ReadingGuideLink.Open) {
  signal("Guide.linkOpened", mapOf("via" to via.wire, "open" to open.wire))
}

/**
 * Lets boolean parameters sit in the same string-valued map as the wire values and keys, encoded
 * as "1" and "0" rather than "true" and "false".
 */
private fun Boolean.flag(): String = if (this) "1" else "0"
