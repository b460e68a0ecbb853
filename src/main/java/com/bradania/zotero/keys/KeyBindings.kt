package com.bradania.zotero.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf

object KeyBindings {

    /** The user's key map, read per use so fresh prefs are
     *  seen at once. */
    val current: KeyMap get() = AppPrefs.keyMap

    /** True while the shortcut editor is capturing a chord.
     *  Makes [matches] and [actionFor] refuse everything, so
     *  the captured chord cannot trigger an action. */
    var recording by singletonStateOf(false)

    /** Whether [chord] triggers [action] in the user's
     *  bindings, with recording gating built in. */
    fun matches(action: KeyAction, chord: Chord?): Boolean =
        chord != null && !recording && current.matches(action, chord)

    /** The gated reverse lookup, same contract as [matches]
     *  — which action does this chord carry in [scope]? */
    fun actionFor(
        scope: KeyScope,
        chord: Chord?,
        findOpen: Boolean = false,
    ): KeyAction? =
        if (chord == null || recording) null
        else current.actionFor(scope, chord, findOpen)

    /** Counts usage of an action fired by a key, tagged by
     *  whether it came from a custom binding. */
    fun noteUsed(action: KeyAction) {
        UsageMeter.commandUsed(
            action.id, Analytics.CommandVia.KEY, current.isCustom(action),
        )
    }

    /** A tooltip with the chord re-rendered to the action's
     *  current binding — only while the action is
     *  customized; otherwise the label passes through
     *  untouched. The last parenthesized suffix is treated
     *  as the shortcut annotation. Custom actions without a
     *  shown chord drop the annotation rather than show a
     *  stale one. */
    fun tooltip(label: String, action: KeyAction): String {
        // Read once so the custom check and the shown chords come from the same map, even if prefs
        // change during the call.
        val map = current
        if (!map.isCustom(action)) return label
        val match = trailingChordAnnotation.find(label)
            ?: return label
        val chord = map.shownChordsOf(action).firstOrNull()
            ?: return label.substring(0, match.range.first)
        return label.substring(0, match.range.first) +
            match.groupValues[1] + "(" + chord.text() + ")"
    }

    /**
     * Only a final "(...)" with no nested parentheses counts. In "Save (Ctrl+S)" it matches "
     * (Ctrl+S)", and group 1 keeps the leading space.
     */
    private val trailingChordAnnotation =
        Regex("""(\s*)\([^()]*\)\s*$""")
}
