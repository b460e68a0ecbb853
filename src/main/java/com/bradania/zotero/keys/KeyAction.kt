/*
 * Catalogs every keyboard action the app can bind. Each action has a stable id, a scope, a label
 * key, its shipped chords, and flags for mode, find-strip state, plain-key use and fixedness. The
 * private helpers at the bottom build the chords once, so these entries define the factory keymap.
 * clashesWith compares two actions' scope, find state and bothModes to decide whether one chord
 * may serve both. allows checks a single chord against one action's flags, and byId turns a stored
 * id back into an entry.
 */
package com.bradania.zotero.keys

import androidx.compose.ui.input.key.Key

/**
 * One rebindable interaction. [defaults] are the shortcuts shipped with the app;
 * [aliases] are extra factory chords that belong to the action besides its defaults.
 */
enum class KeyAction(
    val id: String,
    val scope: KeyScope,
    val labelKey: String,
    val defaults: List<Chord>,
    val aliases: List<Chord> = emptyList(),
    /** Also active alongside [KeyScope.READING]. */
    val bothModes: Boolean = false,
    /** Whether the action applies only with the find strip open, only with it
     *  closed, or in either state. */
    val findState: KeyFindState = KeyFindState.ANY,
    /** May the action be set to an unmodified key (single-stroke tools)? */
    val plainKeys: Boolean = false,
    /** Cannot be rebound at all. */
    val fixed: Boolean = false,
) {
    // ── Window ──
    SEARCH_LIBRARY("window.searchLibrary", KeyScope.WINDOW, "keys.searchLibrary", listOf(ctrl(Key.K), ctrl(Key.L))),
    TOGGLE_LIBRARY("window.toggleLibrary", KeyScope.WINDOW, "keys.toggleSidebar", listOf(ctrl(Key.B))),
    OPEN_SETTINGS("window.settings", KeyScope.WINDOW, "keys.settings", listOf(ctrl(Key.Comma))),
    OPEN_FILE("window.openFile", KeyScope.WINDOW, "keys.openFile", listOf(ctrl(Key.O))),
    OPEN_DOCUMENTS("window.openDocuments", KeyScope.WINDOW, "keys.openDocuments", listOf(ctrlShift(Key.O))),
    /**
     * The Ctrl+PageDown alias is part of factoryChords, so allows accepts it for this action just
     * like a default.
     */
    NEXT_PAPER("window.nextPaper", KeyScope.WINDOW, "keys.nextPaper", listOf(ctrl(Key.Tab)), listOf(ctrl(Key.PageDown))),
    PREVIOUS_PAPER("window.previousPaper", KeyScope.WINDOW, "keys.previousPaper", listOf(ctrlShift(Key.Tab)), listOf(ctrl(Key.PageUp))),
    TOGGLE_THEME("window.theme", KeyScope.WINDOW, "keys.theme", listOf(ctrlShift(Key.T))),

    // ── Library ──
    LIBRARY_OPEN("library.open", KeyScope.LIBRARY, "keys.open", listOf(plain(Key.Enter))),
    ADD_PDF("window.addPdf", KeyScope.LIBRARY, "keys.addPdf", listOf(ctrlShift(Key.M))),

    // ── Paper ──
    FIND("paper.find", KeyScope.PAPER, "keys.find", listOf(ctrl(Key.F))),
    /**
     * Shares Ctrl+G with NEXT_MATCH without a clash. Both are PAPER scope, but CLOSED against OPEN
     * makes clashesWith return false before scopes are compared.
     */
    GO_TO_PAGE("paper.goToPage", KeyScope.PAPER, "keys.goToPage", listOf(ctrl(Key.G)), findState = KeyFindState.CLOSED),
    NEXT_MATCH("paper.nextMatch", KeyScope.PAPER, "keys.nextMatch", listOf(ctrl(Key.G)), findState = KeyFindState.OPEN),
    PREVIOUS_MATCH("paper.previousMatch", KeyScope.PAPER, "keys.previousMatch", listOf(ctrlShift(Key.G)), findState = KeyFindState.OPEN),
    /**
     * Shift+Space pages up and plain Space pages down here only as aliases, while
     * READING_PAGE_DOWN lists plain Space among its defaults.
     */
    PAGE_UP("paper.pageUp", KeyScope.PAPER, "keys.pageUp", listOf(plain(Key.PageUp), plain(Key.VolumeUp)), listOf(shift(Key.Spacebar))),
    PAGE_DOWN("paper.pageDown", KeyScope.PAPER, "keys.pageDown", listOf(plain(Key.PageDown), plain(Key.VolumeDown)), listOf(plain(Key.Spacebar))),
    /**
     * fixed makes allows reject every chord, including this arrow key, because that test runs
     * before the factory-chord test.
     */
    PAGE_LINE_UP("paper.lineUp", KeyScope.PAPER, "keys.lineUp", listOf(plain(Key.DirectionUp)), fixed = true),
    PAGE_LINE_DOWN("paper.lineDown", KeyScope.PAPER, "keys.lineDown", listOf(plain(Key.DirectionDown)), fixed = true),
    FIRST_PAGE("paper.firstPage", KeyScope.PAPER, "keys.firstPage", listOf(plain(Key.MoveHome))),
    LAST_PAGE("paper.lastPage", KeyScope.PAPER, "keys.lastPage", listOf(plain(Key.MoveEnd))),
    COPY_WITH_PAGE("paper.copyWithPage", KeyScope.PAPER, "keys.copyWithPage", listOf(ctrlShift(Key.C))),
    COPY_WITH_CITATION("paper.copyWithCitation", KeyScope.PAPER, "keys.copyWithCitation", listOf(ctrlAlt(Key.C))),
    SIMILAR_PASSAGES("paper.similarPassages", KeyScope.PAPER, "keys.similarPassages", listOf(ctrlShift(Key.S))),
    SEND_TO_NOTE("paper.sendToNote", KeyScope.PAPER, "keys.sendToTheme", listOf(ctrlShift(Key.N))),
    /**
     * Takes all of plusAliases as aliases, so Ctrl+= or Ctrl+numpad + also zoom in;
     * READING_TEXT_LARGER shares the same list.
     */
    ZOOM_IN("paper.zoomIn", KeyScope.PAPER, "keys.zoomIn", listOf(ctrl(Key.Plus)), plusAliases),
    ZOOM_OUT("paper.zoomOut", KeyScope.PAPER, "keys.zoomOut", listOf(ctrl(Key.Minus)), listOf(ctrl(Key.NumPadSubtract))),
    FIT_WIDTH("paper.fitWidth", KeyScope.PAPER, "keys.fitWidth", listOf(ctrl(Key.Zero)), listOf(ctrl(Key.NumPad0))),
    /**
     * plainKeys lets allows accept an unmodified letter or digit. Plain X passes for this action
     * but fails for FIND, which needs Ctrl, Alt or a function key.
     */
    TOGGLE_ZOOM("paper.toggleZoom", KeyScope.PAPER, "keys.toggleZoom", listOf(plain(Key.Z)), plainKeys = true),
    /**
     * bothModes makes this PAPER action clash with READING actions as well, so a chord already
     * held by any READING action conflicts with it.
     */
    TOGGLE_MODE("paper.mode", KeyScope.PAPER, "keys.mode", listOf(ctrl(Key.R)), bothModes = true),
    /**
     * The id prefix is only a name; clashesWith looks at scope, which is PAPER here.
     */
    DUAL_PANE("window.dualPane", KeyScope.PAPER, "keys.dualPane", listOf(ctrlShift(Key.D))),
    FIGURE_SLOT("paper.figureSlot", KeyScope.PAPER, "keys.figureSlot", listOf(ctrlShift(Key.F)), bothModes = true),
    FIGURE_PREVIOUS("paper.figurePrevious", KeyScope.PAPER, "keys.figurePrevious", listOf(alt(Key.PageUp)), bothModes = true),
    FIGURE_NEXT("paper.figureNext", KeyScope.PAPER, "keys.figureNext", listOf(alt(Key.PageDown)), bothModes = true),
    HIGHLIGHT("paper.highlight", KeyScope.PAPER, "keys.highlight", listOf(plain(Key.H)), plainKeys = true),
    UNDERLINE("paper.underline", KeyScope.PAPER, "keys.underline", listOf(plain(Key.U)), plainKeys = true),
    PEN("paper.pen", KeyScope.PAPER, "keys.pen", listOf(plain(Key.P)), plainKeys = true),
    ERASER("paper.eraser", KeyScope.PAPER, "keys.eraser", listOf(plain(Key.E)), plainKeys = true),
    UNDO("paper.undo", KeyScope.PAPER, "keys.undo", listOf(ctrl(Key.Z)), bothModes = true),
    REDO("paper.redo", KeyScope.PAPER, "keys.redo", listOf(ctrlShift(Key.Z)), listOf(ctrl(Key.Y)), bothModes = true),
    BOOKMARK("paper.bookmark", KeyScope.PAPER, "keys.bookmark", listOf(ctrl(Key.D))),
    EXPORT("paper.export", KeyScope.PAPER, "keys.export", listOf(ctrlShift(Key.E)), bothModes = true),
    CLOSE_PANE("window.closePane", KeyScope.PAPER, "keys.closePane", listOf(ctrl(Key.W)), bothModes = true),
    /**
     * Backspace is listed as an alias, but because DELETE is fixed, allows still refuses every
     * chord for it.
     */
    DELETE("paper.delete", KeyScope.PAPER, "keys.delete", listOf(plain(Key.Delete)), listOf(plain(Key.Backspace)), fixed = true),
    ESCAPE("paper.escape", KeyScope.PAPER, "keys.escape", listOf(plain(Key.Escape)), fixed = true),

    // ── Reading page ──
    READING_FIND("reading.find", KeyScope.READING, "keys.readingFind", listOf(ctrl(Key.F))),
    /**
     * Limited to the open find strip, yet it still clashes with same-scope actions whose state is
     * ANY, such as READING_FIND. Only two opposite non-ANY states skip the scope test.
     */
    READING_NEXT_MATCH("reading.nextMatch", KeyScope.READING, "keys.nextMatch", listOf(ctrl(Key.G)), listOf(plain(Key.F3)), findState = KeyFindState.OPEN),
    READING_PREVIOUS_MATCH("reading.previousMatch", KeyScope.READING, "keys.previousMatch", listOf(ctrlShift(Key.G)), listOf(shift(Key.F3)), findState = KeyFindState.OPEN),
    READING_TEXT_LARGER("reading.textLarger", KeyScope.READING, "keys.textLarger", listOf(ctrl(Key.Plus)), plusAliases),
    READING_TEXT_SMALLER("reading.textSmaller", KeyScope.READING, "keys.textSmaller", listOf(ctrl(Key.Minus)), listOf(ctrl(Key.NumPadSubtract))),
    READING_TEXT_RESET("reading.textReset", KeyScope.READING, "keys.textReset", listOf(ctrl(Key.Zero)), listOf(ctrl(Key.NumPad0))),
    READING_COPY_WITH_PAGE("reading.copyWithPage", KeyScope.READING, "keys.copyWithPage", listOf(ctrlShift(Key.C))),
    READING_COPY_WITH_CITATION("reading.copyWithCitation", KeyScope.READING, "keys.copyWithCitation", listOf(ctrlAlt(Key.C))),
    READING_SIMILAR_PASSAGES("reading.similarPassages", KeyScope.READING, "keys.similarPassages", listOf(ctrlShift(Key.S))),
    READING_SEND_TO_NOTE("reading.sendToNote", KeyScope.READING, "keys.sendToTheme", listOf(ctrlShift(Key.N))),
    READING_READ_ALOUD("reading.readAloud", KeyScope.READING, "keys.readAloud", listOf(ctrlShift(Key.U))),
    READING_SPLIT("paper.readingSplit", KeyScope.READING, "keys.readingSplit", listOf(ctrlShift(Key.R))),
    READING_PAGE_UP("reading.pageUp", KeyScope.READING, "keys.pageUp", listOf(plain(Key.PageUp), plain(Key.VolumeUp)), listOf(shift(Key.Spacebar))),
    READING_PAGE_DOWN("reading.pageDown", KeyScope.READING, "keys.pageDown", listOf(plain(Key.PageDown), plain(Key.Spacebar), plain(Key.VolumeDown))),
    READING_LINE_UP("reading.lineUp", KeyScope.READING, "keys.lineUp", listOf(plain(Key.DirectionUp)), fixed = true),
    READING_LINE_DOWN("reading.lineDown", KeyScope.READING, "keys.lineDown", listOf(plain(Key.DirectionDown)), fixed = true),
    READING_TOP("reading.top", KeyScope.READING, "keys.firstPage", listOf(plain(Key.MoveHome))),
    READING_BOTTOM("reading.bottom", KeyScope.READING, "keys.lastPage", listOf(plain(Key.MoveEnd))),
    READING_HIGHLIGHT("reading.highlight", KeyScope.READING, "keys.highlight", listOf(plain(Key.H)), plainKeys = true),
    READING_UNDERLINE("reading.underline", KeyScope.READING, "keys.underline", listOf(plain(Key.U)), plainKeys = true),
    READING_PEN("reading.pen", KeyScope.READING, "keys.pen", listOf(plain(Key.P)), plainKeys = true),
    READING_ERASER("reading.eraser", KeyScope.READING, "keys.eraser", listOf(plain(Key.E)), plainKeys = true),
    READING_BOOKMARK("reading.bookmark", KeyScope.READING, "keys.readingBookmark", listOf(ctrl(Key.D))),
    READING_ESCAPE("reading.escape", KeyScope.READING, "keys.escape", listOf(plain(Key.Escape)), fixed = true),

    // ── Theme outline ──
    OUTLINE_SELECT_UP("companion.outlineSelectUp", KeyScope.THEME, "keys.theme.selectUp", listOf(plain(Key.DirectionUp)), fixed = true),
    OUTLINE_SELECT_DOWN("companion.outlineSelectDown", KeyScope.THEME, "keys.theme.selectDown", listOf(plain(Key.DirectionDown)), fixed = true),
    OUTLINE_MOVE_UP("companion.outlineMoveUp", KeyScope.THEME, "keys.theme.moveUp", listOf(alt(Key.DirectionUp))),
    OUTLINE_MOVE_DOWN("companion.outlineMoveDown", KeyScope.THEME, "keys.theme.moveDown", listOf(alt(Key.DirectionDown))),
    OUTLINE_OPEN_SOURCE("companion.outlineOpenSource", KeyScope.THEME, "keys.theme.openSource", listOf(plain(Key.Enter))),
    OUTLINE_ESCAPE("companion.escape", KeyScope.THEME, "keys.escape", listOf(plain(Key.Escape)), fixed = true);

    /** Factory bindings including aliases. */
    val factoryChords: List<Chord> get() = defaults + aliases

    /**
     * Would these two actions conflict if bound to the same chord?
     *
     * Actions limited to opposite find-strip states never clash. Otherwise
     * actions of the same scope clash, window actions clash with everything,
     * theme outline actions clash with no other scope, and a [bothModes]
     * action clashes with reading actions.
     */
    fun clashesWith(other: KeyAction): Boolean {
        // An action never clashes with itself, so it can be compared against all entries without
        // first being excluded.
        if (other == this) return false
        // OPEN and CLOSED never hold at once, so that pairing returns false. ANY on either side
        // falls through to the scope rules.
        if (findState != KeyFindState.ANY
            && other.findState != KeyFindState.ANY
            && findState != other.findState) return false
        // Branch order matters. Same scope returns true first, and the WINDOW test comes before
        // the THEME test, so a WINDOW action still clashes with a THEME one.
        return when {
            scope == other.scope -> true
            scope == KeyScope.WINDOW || other.scope == KeyScope.WINDOW -> true
            scope == KeyScope.THEME || other.scope == KeyScope.THEME -> false
            // The bothModes rule is checked in both directions, which keeps the result symmetric.
            // UNDO (PAPER, bothModes) against READING_PEN gives true from either side.
            bothModes && other.scope == KeyScope.READING -> true
            other.bothModes && scope == KeyScope.READING -> true
            else -> false
        }
    }

    /**
     * May [chord] be bound to this action at all?
     *
     * Factory chords are always allowed. Otherwise a shortcut must carry a
     * command modifier or be a function key; unmodified letters and digits
     * are accepted only for actions with [plainKeys].
     */
    fun allows(chord: Chord): Boolean = when {
        // fixed is tested before factory chords, so a fixed action rejects even its own defaults.
        fixed -> false
        chord in factoryChords -> true
        // Runs after the factory test. Enter stays valid for LIBRARY_OPEN and Ctrl+Tab for
        // NEXT_PAPER, but these key codes are refused for any other action, with or without
        // modifiers.
        chord.keyCode in neverBound -> false
        // Ctrl or Alt (Chord.of folds Meta into ctrl) makes any remaining key acceptable. Shift
        // alone does not count.
        chord.hasCommandModifier -> true
        // Function keys need no modifier. Plain F5, for example, is accepted for any non-fixed
        // action.
        chord.isFunctionKey -> true
        else -> plainKeys && chord.isLetterOrDigit
    }

    companion object {
        /**
         * Built once from all entries. On a repeated id associateBy keeps the later entry, and
         * byId returns null for an id with no entry.
         */
        private val byId = entries.associateBy { it.id }
        fun byId(id: String): KeyAction? = byId[id]

        /** Android key codes that can never be bound unless they are a factory chord. */
        private val neverBound = setOf(
            111, // Escape
            67,  // Backspace
            112, // Forward delete
            61,  // Tab
            66,  // Enter
            160, // Numpad enter
            4,   // Back
        )
    }
}

/** Alternative chords treated as Ctrl+Plus: `=` and `;` with or without Shift, and numpad `+`. */
internal val plusAliases = listOf(
    ctrl(Key.Equals), ctrlShift(Key.Equals),
    ctrl(Key.Semicolon), ctrlShift(Key.Semicolon),
    ctrl(Key.NumPadAdd),
)

/**
 * Shorthand chord builders used by the entries above. Each one sets only its named modifier flags
 * through Chord.key and leaves the others false.
 */
private fun ctrl(key: Key) = Chord.key(key, ctrl = true)

private fun ctrlShift(key: Key) = Chord.key(key, ctrl = true, shift = true)

/**
 * With no modifiers, allows accepts such a chord only as a factory chord, a function key, or a
 * letter or digit for a plainKeys action.
 */
private fun plain(key: Key) = Chord.key(key)

private fun shift(key: Key) = Chord.key(key, shift = true)

private fun alt(key: Key) = Chord.key(key, alt = true)

/**
 * Sets both Ctrl and Alt; the entries use it for the copy-with-citation actions.
 */
private fun ctrlAlt(key: Key) = Chord.key(key, ctrl = true, alt = true)
