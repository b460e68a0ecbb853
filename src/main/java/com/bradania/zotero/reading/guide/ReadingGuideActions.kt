package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardPassage

/**
 * What the reading surface hands the guide so it can act on the page. The pane has no callbacks
 * of its own; each of these is supplied by the screen that hosts it.
 *
 * @property land snap the viewer to a field's marked quote or reorient the page. See
 *   [ReadingGuideContext.Landing] for what each one does.
 * @property openFigures flip to the figures tab.
 * @property highlightSelection capture the page selection as a highlight.
 * @property find move the find mark to a field so the next selection takes that highlighter colour.
 * @property stopFinding clear the find mark.
 * @property showFound scroll to a field's marked highlight.
 * @property showPassage scroll to a passage's span on the page it lives on.
 * @property hasCard whether a card exists for this item.
 * @property close step back to the library behind the pane.
 */
class ReadingGuideActions(
    val land: (ReadingGuideContext.Landing) -> Unit,
    val openFigures: () -> Unit,
    val highlightSelection: () -> Unit,
    val find: (PaperCardField) -> Unit,
    val stopFinding: () -> Unit,
    val showFound: (PaperCardField) -> Unit,
    val showPassage: (PaperCardPassage) -> Unit,
    val hasCard: () -> Boolean,
    val close: () -> Unit,
    /** Quotes a card field marks, each with the passage it lands on, if any. */
    val cardSentences: (PaperCardField) -> List<ReadingGuideCardQuote> = { emptyList() },
    /** Show a defined abbreviation. */
    val showDefinition: (AbbreviationDefinition) -> Unit = { },
    /** Start the pen from the pane's own button. */
    val startPen: () -> Unit = { },
    val openAISettings: () -> Unit = { },
    val openModelDownload: () -> Unit = { },
    /** Open the guide to using an own key. */
    val openKeyGuide: () -> Unit = { },
    /** Whether using an own key is offered. */
    val ownKeyOffered: () -> Boolean = { false },
    /** Whether highlighting is offered. */
    val highlightOffered: () -> Boolean = { true },
    /** The text found for a field, if any. */
    val foundText: (PaperCardField) -> String? = { null },
    /**
     * Ask for notification rights; true when the app may post. Null where the app has no way to
     * ask.
     */
    val askNotifications: (suspend () -> Boolean)? = null,
)
