/*
 * These composables draw the guide strip's body for each phase after the plain step: finding a
 * field, the check's verdict, a kept highlight's own-words offer, typing or handwriting one's own
 * words, the comparison with the card, and the review with its score. Each reads what it shows
 * from the session and its state, and looks up every label through words by key. Buttons either
 * call session methods that move the session to its next phase, or call actions callbacks that
 * reach beyond the strip: the pen, passages, landings, settings and the model download. Each
 * public view ends with a StripButtons row, so the guide's close button always follows the phase's
 * own moves.
 */
package com.bradania.zotero.reading.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.observability.GuideQuote

/**
 * Finding a field: its question, how to answer it, the AI-places tray when the session opened it,
 * and the highlight that files the selection under the field.
 */
@Composable
internal fun FindingView(
    session: ReadingGuideSession,
    field: PaperCardField,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    Text(words.fieldName(field), style = MaterialTheme.typography.labelMedium)
    // The key is built from field.key, so each PaperCardField needs its own find string, and the
    // same holds for the usual-section strings in CheckedView.
    Text(words.text("reader.guide.find.${field.key}"), style = MaterialTheme.typography.bodyMedium)
    Text(words.text("reader.guide.find.how"), style = MaterialTheme.typography.bodySmall)
    // The AI-places tray shows only while session.aiPlaces is non-null; that value is the reason,
    // and its wire picks the tray's body text.
    session.aiPlaces?.let { reason ->
        Text(words.text("reader.guide.ai.title"), style = MaterialTheme.typography.labelMedium)
        Text(words.text("reader.guide.ai.body.${reason.wire}"), style = MaterialTheme.typography.bodySmall)
        // Which ways are offered depends on the reason and on whether actions offers an own key;
        // the buttons keep the order of the returned list.
        val ways = ReadingGuideAIPlaces.ways(reason, actions.ownKeyOffered())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Every way first records the choice on the session, then may open the screen where
            // that way is set up.
            ways.forEach { way ->
                TextButton(onClick = {
                    session.chooseAIPlace(way)
                    // Each way leads where it is set up; the section needs nothing more.
                    when (way) {
                        ReadingGuideAIPlaces.Way.THIS_DEVICE -> actions.openModelDownload()
                        ReadingGuideAIPlaces.Way.OWN_KEY -> actions.openAISettings()
                        ReadingGuideAIPlaces.Way.SECTION -> Unit
                    }
                }) { Text(words.text("reader.guide.ai.${way.wire}")) }
            }
            // The key guide sits in the same row, after the ways, and shows only when the own-key
            // way is among them.
            if (ReadingGuideAIPlaces.Way.OWN_KEY in ways) {
                TextButton(onClick = actions.openKeyGuide) { Text(words.text("reader.guide.ai.key_guide")) }
            }
        }
        Text(words.text("reader.guide.ai.footnote"), style = MaterialTheme.typography.bodySmall)
    }
    StripButtons(session, words) {
        // highlightOffered() is asked on every recomposition, so the highlight move comes and goes
        // with the selection state that actions reports.
        if (actions.highlightOffered()) {
            TextButton(onClick = actions.highlightSelection) { Text(words.text("reader.guide.action.find")) }
        }
        // Cancel is always offered, so finding can be left even when no highlight is possible.
        TextButton(onClick = actions.stopFinding) { Text(words.text("reader.guide.action.cancel_find")) }
    }
}

/**
 * The check's verdict on a highlight: found here, where the card or the usual section puts it, or
 * that it can't tell; a verdict that found nothing offers keep or retry, one that found it offers
 * own words.
 */
@Composable
internal fun CheckedView(
    session: ReadingGuideSession,
    checked: ReadingGuideSession.Phase.Checked,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    val field = checked.field
    val verdict = checked.verdict
    // remember(field) asks actions.hasCard() once per field; a card that appears while this view
    // stays on the same field is not seen until the field changes or the view leaves composition.
    val hasCard = remember(field) { actions.hasCard() }
    Text(words.fieldName(field), style = MaterialTheme.typography.labelMedium)
    when (verdict) {
        is ReadingGuideCheck.Verdict.Here -> {
            Text(words.text("reader.guide.check.here"), style = MaterialTheme.typography.bodyMedium)
            // A Here verdict at paragraph level uses the card wording; any other level uses the
            // section-and-card wording.
            val key = if (verdict.level == ReadingGuide.CheckLevel.PARAGRAPH) "reader.guide.check.card" else "reader.guide.check.section_card"
            // The key passes through words.cardKey with the session before lookup, here and
            // wherever card wording is shown.
            Text(words.text(words.cardKey(key, session)), style = MaterialTheme.typography.bodySmall)
        }
        is ReadingGuideCheck.Verdict.SectionRightCardElsewhere -> {
            Text(words.text("reader.guide.check.here"), style = MaterialTheme.typography.bodyMedium)
            Text(words.text(words.cardKey("reader.guide.check.section_card", session)), style = MaterialTheme.typography.bodySmall)
            // The card's own passage is quoted under the verdict so the reader can set it beside
            // the highlight.
            Text(verdict.passage.text, style = MaterialTheme.typography.bodySmall)
        }
        is ReadingGuideCheck.Verdict.CardElsewhere -> {
            Text(words.text(words.cardKey("reader.guide.check.card", session)), style = MaterialTheme.typography.bodyMedium)
            Text(verdict.passage.text, style = MaterialTheme.typography.bodySmall)
        }
        is ReadingGuideCheck.Verdict.UsuallyIn ->
            Text(words.text("reader.guide.check.usual.${field.key}"), style = MaterialTheme.typography.bodyMedium)
        // CannotTell has no data, so it is matched by equality rather than by type.
        ReadingGuideCheck.Verdict.CannotTell ->
            Text(words.text("reader.guide.check.cannot_tell"), style = MaterialTheme.typography.bodyMedium)
    }
    // Whether the check counts as found rests only on verdict.foundLevel; that flag picks both the
    // offer line and the buttons below.
    val found = verdict.foundLevel != null
    if (found) Text(words.text("reader.guide.own.offer"), style = MaterialTheme.typography.bodySmall)
    StripButtons(session, words) {
        // Only the two elsewhere verdicts carry a passage, so only they get the to-source move.
        val passage = when (verdict) {
            is ReadingGuideCheck.Verdict.CardElsewhere -> verdict.passage
            is ReadingGuideCheck.Verdict.SectionRightCardElsewhere -> verdict.passage
            else -> null
        }
        // The passage is captured in the lambda, so the move shows the passage of the verdict that
        // was drawn.
        passage?.let { TextButton(onClick = { actions.showPassage(it) }) { Text(words.text("reader.guide.action.to_source")) } }
        (verdict as? ReadingGuideCheck.Verdict.UsuallyIn)?.canon?.let(session::sectionLanding)?.let { landing ->
            TextButton(onClick = { actions.land(landing) }) { Text(words.text("reader.guide.action.section")) }
        }
        // A found verdict leads on to own words; anything else offers to keep the highlight anyway
        // (with the remembered hasCard) or to retry, which starts finding the same field again.
        if (found) {
            OwnWordsMoves(session, field, words, actions)
        } else {
            TextButton(onClick = { session.keep(hasCard) }) { Text(words.text("reader.guide.action.keep")) }
            TextButton(onClick = { actions.find(field) }) { Text(words.text("reader.guide.check.retry")) }
        }
        // Continue is offered in every verdict, found or not.
        TextButton(onClick = session::continueAfterCheck) { Text(words.text("reader.guide.action.continue")) }
    }
}

/** After a kept highlight: the offer to put the field in one's own words. */
@Composable
internal fun OwnWordsOffer(
    session: ReadingGuideSession,
    field: PaperCardField,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    // The same offer line CheckedView shows for a found verdict, so both routes read alike.
    Text(words.text("reader.guide.own.offer"), style = MaterialTheme.typography.bodySmall)
    StripButtons(session, words) {
        OwnWordsMoves(session, field, words, actions)
        TextButton(onClick = session::continueAfterCheck) { Text(words.text("reader.guide.action.continue")) }
    }
}

/** The two ways to set a field down in one's own words: typed, or by hand with the pen. */
@Composable
private fun OwnWordsMoves(
    session: ReadingGuideSession,
    field: PaperCardField,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    // Typing sends the field to the session, which moves on to the typing phase for it.
    TextButton(onClick = { session.writeOwnWords(field) }) { Text(words.text("reader.guide.own.write")) }
    // The session records the handwriting choice before actions starts the pen, so the phase has
    // changed before the pen opens.
    TextButton(onClick = {
        session.chooseHandwriting(field)
        actions.startPen()
    }) { Text(words.text("reader.guide.own.by_hand")) }
}

/** Typing a field in one's own words, saved on to the comparison with the card. */
@Composable
internal fun OwnWordsView(
    session: ReadingGuideSession,
    field: PaperCardField,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    val hasCard = remember(field) { actions.hasCard() }
    Text(words.fieldName(field), style = MaterialTheme.typography.labelMedium)
    Text(words.text("reader.guide.own.prompt"), style = MaterialTheme.typography.bodyMedium)
    // The draft lives on the session, not in local state, so typed text survives recomposition and
    // the view leaving composition.
    OutlinedTextField(
        value = session.ownWordsDraft,
        onValueChange = { session.ownWordsDraft = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(words.text("reader.guide.own.placeholder")) },
    )
    StripButtons(session, words) {
        // Saving hands the field and the remembered hasCard to the session, which moves on from
        // there.
        TextButton(onClick = { session.saveOwnWords(field, hasCard) }) { Text(words.text("reader.guide.own.save")) }
        TextButton(onClick = session::continueAfterCheck) { Text(words.text("reader.guide.action.continue")) }
    }
}

/** The own words written by hand on the page, then compared with the card. */
@Composable
internal fun HandwritingView(
    session: ReadingGuideSession,
    field: PaperCardField,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    val hasCard = remember(field) { actions.hasCard() }
    Text(words.fieldName(field), style = MaterialTheme.typography.labelMedium)
    Text(words.text("reader.guide.own.by_hand.body"), style = MaterialTheme.typography.bodyMedium)
    StripButtons(session, words) {
        // Compare passes the remembered hasCard; typing instead leaves the handwriting for the
        // typed own-words phase.
        TextButton(onClick = { session.compare(field, hasCard) }) { Text(words.text("reader.guide.own.compare")) }
        TextButton(onClick = { session.writeOwnWords(field) }) { Text(words.text("reader.guide.own.write")) }
        TextButton(onClick = session::continueAfterCheck) { Text(words.text("reader.guide.action.continue")) }
    }
}

/**
 * One's own words beside the card's sentences for the field, each with its source and its
 * translation; without a card only one's own words show.
 */
@Composable
internal fun CompareView(
    session: ReadingGuideSession,
    field: PaperCardField,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    // item may be null when the state holds nothing for the field; the code below then shows
    // neither the typed-or-handwritten label's data nor any own words.
    val item = session.state.item(field)
    val hasCard = remember(field) { actions.hasCard() }
    // Card sentences are fetched only when there is a card, and again only when the field or
    // hasCard changes.
    val quotes = remember(field, hasCard) { if (hasCard) actions.cardSentences(field) else emptyList() }
    Text(words.fieldName(field), style = MaterialTheme.typography.labelMedium)
    // A missing item counts as typed, so the plain label shows.
    val byHand = item?.ownWordsMode == ReadingGuide.OwnWordsMode.HANDWRITING
    Text(words.text(if (byHand) "reader.guide.own.yours.by_hand" else "reader.guide.own.yours"), style = MaterialTheme.typography.labelMedium)
    item?.ownWords?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    if (hasCard) {
        Text(words.text(words.cardKey("reader.guide.own.card", session)), style = MaterialTheme.typography.labelMedium)
        // With a card but no matching sentences, the unfound notice stands in for the list.
        if (quotes.isEmpty()) Text(words.text("reader.guide.card.unfound"), style = MaterialTheme.typography.bodySmall)
        quotes.forEach { quote -> CardQuote(session, quote, words, actions) }
    }
    StripButtons(session, words) {
        TextButton(onClick = { session.writeOwnWords(field) }) { Text(words.text("reader.guide.own.rewrite")) }
        TextButton(onClick = session::continueAfterCheck) { Text(words.text("reader.guide.action.continue")) }
    }
}

/** One card sentence: its text, its translation while toggled open, and the moves to its source and translation. */
@Composable
private fun CardQuote(
    session: ReadingGuideSession,
    quote: ReadingGuideCardQuote,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    Text(quote.text, style = MaterialTheme.typography.bodySmall)
    // The translation shows only while the quote's text is toggled open; because toggling and
    // translations are keyed by text, two quotes with the same text share both.
    if (quote.text in session.translatedQuotes) {
        // A toggled quote with no translation entry yet shows nothing until the session records
        // Pending, Done or Failed.
        when (val translation = session.quoteTranslations[quote.text]) {
            ReadingGuideSession.QuoteTranslation.Pending -> Text(words.text("reader.guide.quote.translating"), style = MaterialTheme.typography.bodySmall)
            is ReadingGuideSession.QuoteTranslation.Done -> Text(translation.text, style = MaterialTheme.typography.bodySmall)
            ReadingGuideSession.QuoteTranslation.Failed -> Text(words.text("reader.guide.quote.failed"), style = MaterialTheme.typography.bodySmall)
            null -> Unit
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The source move needs a passage; a quote without one offers only the translation toggle.
        quote.passage?.let { passage ->
            TextButton(onClick = { actions.showPassage(passage) }) { Text(words.text("reader.guide.action.to_source")) }
        }
        // GuideQuote.CARD tells the session the quote came from the card when it toggles the
        // translation.
        if (session.offersTranslation(quote.text)) {
            TextButton(onClick = { session.toggleTranslation(quote.text, GuideQuote.CARD) }) {
                Text(words.text("reader.guide.quote.translation"))
            }
        }
    }
}

/** One review question: its choices, then whether the answer was right, with the page it rests on and the next question. */
@Composable
internal fun ReviewView(
    session: ReadingGuideSession,
    index: Int,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    // An index outside reviewItems draws nothing at all, not even the close button.
    val item = session.reviewItems.getOrNull(index) ?: return
    // reviewAnswered gates both the choice buttons, which are disabled once answered, and the
    // result line.
    val answered = session.reviewAnswered
    Text(words.text("reader.guide.review.header"), style = MaterialTheme.typography.labelMedium)
    // The counter is one-based: index 0 of 5 items reads "1 / 5".
    Text("${index + 1} / ${session.reviewItems.size}", style = MaterialTheme.typography.labelSmall)
    Text(item.question, style = MaterialTheme.typography.bodyMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The choice passed to chooseReview is its position in item.choices.
        item.choices.forEachIndexed { choice, text ->
            TextButton(onClick = { session.chooseReview(choice) }, enabled = !answered) { Text(text) }
        }
    }
    if (answered) {
        // The stored answer at this index is compared with item.answer; an index with no stored
        // answer counts as wrong.
        val right = session.reviewAnswers.getOrNull(index) == item.answer
        Text(words.text(if (right) "reader.guide.review.right" else "reader.guide.review.other"), style = MaterialTheme.typography.bodyMedium)
        item.explanation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    // The page move turns the lesson's page into a zero-based landing, clamped at zero: page 3
    // lands on 2, and page 1 or 0 both land on 0.
    StripButtons(session, words) {
        // Lesson pages count from one.
        item.page?.let { page ->
            TextButton(onClick = { actions.land(ReadingGuideContext.Landing(maxOf(0, page - 1))) }) {
                Text(words.text("reader.guide.review.to_page"))
            }
        }
        // Next appears only after an answer, so a question cannot be skipped from here.
        if (answered) TextButton(onClick = session::nextReview) { Text(words.text("reader.guide.action.next")) }
    }
}

/** The finished review: its score, with the review again or back to the steps. */
@Composable
internal fun ReviewDoneView(session: ReadingGuideSession, words: ReadingGuideWords) {
    Text(words.text("reader.guide.review.done"), style = MaterialTheme.typography.labelMedium)
    // The score is the matched count over all review items, for example "4 / 5".
    Text("${session.reviewMatched} / ${session.reviewItems.size}", style = MaterialTheme.typography.bodyMedium)
    StripButtons(session, words) {
        // Again restarts the review; continue ends it and returns to the steps.
        TextButton(onClick = session::startReview) { Text(words.text("reader.guide.review.again")) }
        TextButton(onClick = session::endReview) { Text(words.text("reader.guide.action.continue")) }
    }
}
