package com.bradania.zotero.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonStateOf

// The key dispatcher: surfaces [register] handlers per
// [KeyScope]; [dispatch] resolves a chord through the scopes
// of the current [front] and offers the resolved action to
// the registered handlers, newest first.

class KeyDispatcher(
    private val map: () -> KeyMap = { KeyBindings.current },
) {
    /** The shared instance. */
    companion object {
        val shared = KeyDispatcher()
    }

    var front: KeyFront by singletonStateOf(KeyFront.OTHER)
    var blocked: Boolean by singletonStateOf(false)
    // Defaults to no text focus, so every resolved key is taken until this is set.
    var textFocused: () -> Boolean = { false }

    var recording: () -> Boolean =
        { KeyBindings.recording }

    /** [findOpen] reports whether the surface's find bar is
     *  open, read at resolve time so the verdict is live. */
    private class Registered(
        val handler: KeyHandler,
        val findOpen: () -> Boolean,
    )

    /** Per-scope list; the most recent registration is
     *  offered the action first. */
    private val handlers = HashMap<KeyScope, ArrayList<Registered>>()

    /** Key codes consumed on DOWN, drained by [release]. */
    private val consumed = HashSet<Int>()

    /**
     * Register a handler for [scope], with that registration's
     * find-context verdict. Registrations under one scope
     * stack LIFO: the most recent wins; a false return falls
     * through to the next older one in the same scope.
     * Returns the deregister.
     */
    fun register(
        scope: KeyScope,
        findOpen: () -> Boolean = { false },
        handler: KeyHandler,
    ): () -> Unit {
        val entry = Registered(handler, findOpen)
        handlers.getOrPut(scope) { ArrayList() }.add(entry)
        // Registered has no equals, so this removes only this entry. Registering the same handler
        // twice gives two independent deregisters.
        return { handlers[scope]?.remove(entry) }
    }

    /** Offer a captured key DOWN to the registered handlers.
     *
     *  [repeat] marks auto-repeat delivery: such a key is
     *  swallowed, when its first press was consumed, unless
     *  its action is in [KeyRouting].repeatable. A handled repeat is not
     *  counted, but its key code is still recorded as
     *  consumed.
     *
     *  [onUsed] is the usage-signal seam — defaulted to
     *  [KeyBindings.noteUsed]. */
    fun dispatch(
        chord: Chord?,
        repeat: Boolean = false,
        onUsed: (KeyAction) -> Unit =
            KeyBindings::noteUsed,
    ): Boolean {
        if (chord == null) return false
        if (blocked || recording()) return false
        val typing = textFocused()
        for (scope in KeyRouting.scopesFor(front)) {
            val entries =
                handlers[scope]?.asReversed().orEmpty()
            // The find state comes from the newest registration only. Older entries in the scope
            // never influence resolution.
            val findOpen =
                entries.firstOrNull()?.findOpen?.invoke()
                    ?: false
            val action = map().actionFor(
                scope, chord, findOpen,
            ) ?: continue
            // A resolved action that is not alive in this front lets later scopes try.
            if (!KeyRouting.alive(front, scope, action)) continue
            // While a text field holds focus, only the allowed
            // keys are taken from it.
            if (typing && !KeyRouting.allowedWhileTyping(chord)) {
                // This returns rather than continues, so a blocked key goes to the text field and
                // is not offered to later scopes.
                return false
            }
            // Auto-repeat of a non-repeatable action is swallowed if its first press was consumed.
            if (repeat && action !in KeyRouting.repeatable) {
                // A swallowed repeat is not added to consumed.
                if (chord.keyCode in consumed) return true
                continue
            }
            for (entry in entries) {
                if (!entry.handler.handle(action, chord)) {
                    continue // fall through, same scope
                }
                // Usage is counted only for a first press.
                if (!repeat) onUsed(action)
                // Recorded so that release on the matching key UP returns true.
                consumed.add(chord.keyCode)
                return true
            }
        }
        return false
    }

    /**
     * Forget a consumed key code; returns whether it was
     * consumed.
     */
    fun release(keyCode: Int): Boolean =
        consumed.remove(keyCode)
}
