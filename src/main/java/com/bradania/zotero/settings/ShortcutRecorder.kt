package com.bradania.zotero.settings

import android.view.KeyEvent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.keys.Chord
import com.bradania.zotero.keys.KeyAction
import com.bradania.zotero.keys.KeyBindings
import com.bradania.zotero.keys.KeyMap
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * Captures **one** keyboard chord for a single [action]: capture a chord,
 * name any conflict, resolve it.
 *
 * ### Reserved chords
 * A chord the action does not allow, or one held by a fixed action, is a
 * [Problem.Reserved] outright — not "offer to replace it", **refuse**.
 *
 * Persistence is the caller's business. [store] is handed the new
 * [KeyMap] and does whatever saving means to it.
 */
class ShortcutRecorder(
    val action: KeyAction,
    private val map: () -> KeyMap = { KeyBindings.current },
    private val store: (KeyMap) -> Unit = AppPrefs::updateKeyMap,
    private val onDone: () -> Unit,
) {
    /** Why a heard chord cannot quietly be taken. Null while it can. */
    sealed interface Problem {
        /** Another action already uses this chord. */
        data class Taken(val holders: List<KeyAction>) : Problem

        /** The chord is reserved and cannot be this action's shortcut at all. */
        data object Reserved : Problem
    }

    /** The last chord heard, or null before any. */
    var heard by mutableStateOf<Chord?>(null)
        private set

    var problem by mutableStateOf<Problem?>(null)
        private set

    /**
     * Feed one key event in; [action] is 0 for a key press, anything else is ignored.
     *
     * Returns whether the key was consumed — which for this screen is
     * **always**.
     */
    fun onKey(keyCode: Int, metaState: Int, action: Int): Boolean {
        // Key-up and any other non-press events are swallowed, so releasing a recorded chord never
        // reaches other handlers.
        if (action != 0) return true
        // A key that makes no chord is swallowed without touching heard or problem.
        val arrived = Chord.of(keyCode, metaState, action) ?: return true
        val hasModifier = arrived.hasCommandModifier
        // Escape, Delete and Enter act as controls only without a command modifier;
        // with one they are chords to record.
        when {
            !hasModifier && keyCode == KeyEvent.KEYCODE_ESCAPE -> cancel()
            // Clearing drops this action's binding and finishes at once, even while a conflict is
            // parked.
            !hasModifier && (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) -> {
                store(map().unbind(this.action))
                Analytics.keysRemapped(this.action.id, Analytics.RemapKind.CLEARED)
                onDone()
            }
            // Plain Enter confirms only over a parked Taken conflict; otherwise it falls through
            // and is considered as a chord.
            !hasModifier && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                problem is Problem.Taken -> reassign()
            else -> onChord(arrived)
        }
        return true
    }

    /** Consider a heard chord. Stores it and finishes, or parks it as a [problem]. */
    fun onChord(chord: Chord) {
        heard = chord
        val holders = map().holders(action, chord)
        // Order matters: refusals are checked before Taken, so a chord held by both a fixed and a
        // movable action is Reserved and never offered for replacement.
        problem = when {
            !action.allows(chord) -> Problem.Reserved
            // A chord held by a fixed action cannot be taken over.
            holders.any { it.fixed } -> Problem.Reserved
            holders.isNotEmpty() -> Problem.Taken(holders)
            else -> null
        }
        // With a problem parked nothing is stored and the screen stays open; heard keeps the chord
        // for reassign.
        if (problem == null) {
            store(map().assign(action, chord))
            Analytics.keysRemapped(action.id, Analytics.RemapKind.SET)
            onDone()
        }
    }

    /** Take the conflicting chord from its current holders, and keep it. */
    fun reassign() {
        val chord = heard ?: return
        // Only a Taken conflict can be forced through; a Reserved chord never is.
        if (problem !is Problem.Taken) return
        store(map().assign(action, chord))
        Analytics.keysRemapped(action.id, Analytics.RemapKind.SET)
        onDone()
    }

    // Finishes without storing, so the key map stays as it was.
    fun cancel() = onDone()
}
