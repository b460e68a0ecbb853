package com.bradania.zotero.keys

import android.view.KeyEvent

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode

/**
 * One key chord: modifiers plus a key. [encode] packs it as `c?s?a?k<keyCode>`.
 */
data class Chord(
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
    val keyCode: Int,
) {
    /** True when Ctrl or Alt is held. */
    val hasCommandModifier: Boolean get() = ctrl || alt

    /** True for `F1`…`F12`. */
    val isFunctionKey: Boolean get() = keyCode in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12

    /** Hardware volume up or down. */
    val isVolumeKey: Boolean get() = keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
        keyCode == KeyEvent.KEYCODE_VOLUME_DOWN

    /** A letter (`A`…`Z`) or digit (`0`…`9`) key, regardless of modifiers. */
    val isLetterOrDigit: Boolean
        get() = keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ||
            keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9

    /** The chord as parts: active modifiers in Ctrl/Alt/Shift order, then the key name. */
    fun caps(): List<String> = buildList {
        if (ctrl) add(commandCap)
        if (alt) add("Alt")
        if (shift) add("Shift")
        add(keyName(keyCode))
    }

    /** The chord as a readable string, e.g. `Ctrl+Shift+,`. */
    fun text(): String = caps().joinToString("+")

    /** `c?s?a?k<keyCode>`, the stored form of the chord. */
    fun encode(): String = buildString {
        // Flag order c, s, a must match the groups in encoded; caps() lists Alt before Shift, but
        // the stored form must not.
        if (ctrl) append('c')
        if (shift) append('s')
        if (alt) append('a')
        // Ctrl+Shift+A, code 29, encodes as csk29.
        append('k').append(keyCode)
    }

    companion object {
        /** The label of the Ctrl modifier cap. */
        const val commandCap = "Ctrl"

        /** A keypress as a chord, or null for anything but a key-down of a non-modifier key. */
        fun of(event: KeyEvent): Chord? = of(
            keyCode = event.keyCode,
            metaState = event.metaState,
            action = event.action,
        )

        /** A keypress from raw fields; Ctrl also counts when Meta is held. */
        fun of(keyCode: Int, metaState: Int, action: Int = KeyEvent.ACTION_DOWN): Chord? {
            // Key-up returns null; auto-repeat still arrives as ACTION_DOWN, so a held key yields
            // a chord per repeat.
            if (action != KeyEvent.ACTION_DOWN) return null
            // A bare modifier press gives no chord, so holding Ctrl alone never matches a binding.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode in modifierKeys) return null
            // Meta folds into ctrl, so Meta+S and Ctrl+S produce equal chords with the same
            // encoding.
            return Chord(
                ctrl = metaState and (KeyEvent.META_CTRL_ON or KeyEvent.META_META_ON) != 0,
                shift = metaState and KeyEvent.META_SHIFT_ON != 0,
                alt = metaState and KeyEvent.META_ALT_ON != 0,
                keyCode = keyCode,
            )
        }

        /**
         * Parses one stored chord token; null for anything unparsable, a non-positive key code
         * or a modifier key.
         */
        fun decode(raw: String): Chord? {
            // Surrounding whitespace is dropped, but the whole token must match, so flags out of
            // order like sck29 fail.
            val match = encoded.matchEntire(raw.trim()) ?: return null
            // Each modifier group holds its letter or is empty; empty means the modifier is off.
            val (ctrl, shift, alt, code) = match.destructured
            // At most six digits keep toIntOrNull from overflowing; k0 and modifier codes are
            // rejected, just as of() rejects them.
            val keyCode = code.toIntOrNull()?.takeIf { it > 0 && it !in modifierKeys } ?: return null
            return Chord(
                ctrl = ctrl.isNotEmpty(),
                shift = shift.isNotEmpty(),
                alt = alt.isNotEmpty(),
                keyCode = keyCode,
            )
        }

        /** A chord for a Compose [Key]. */
        fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false, alt: Boolean = false): Chord =
            Chord(ctrl = ctrl, shift = shift, alt = alt, keyCode = key.nativeKeyCode)

        private val encoded = Regex("""(c?)(s?)(a?)k(\d{1,6})""")

        /**
         * These codes can never be a chord's key; Function, the lock keys and Sym are rejected
         * with the true modifiers.
         */
        private val modifierKeys = setOf(
            KeyEvent.KEYCODE_CTRL_LEFT,
            KeyEvent.KEYCODE_CTRL_RIGHT,
            KeyEvent.KEYCODE_SHIFT_LEFT,
            KeyEvent.KEYCODE_SHIFT_RIGHT,
            KeyEvent.KEYCODE_ALT_LEFT,
            KeyEvent.KEYCODE_ALT_RIGHT,
            KeyEvent.KEYCODE_META_LEFT,
            KeyEvent.KEYCODE_META_RIGHT,
            KeyEvent.KEYCODE_FUNCTION,
            KeyEvent.KEYCODE_NUM_LOCK,
            KeyEvent.KEYCODE_CAPS_LOCK,
            KeyEvent.KEYCODE_SCROLL_LOCK,
            KeyEvent.KEYCODE_SYM,
        )

        /** Display names for keys that are not letters, digits, numpad digits or F-keys. */
        private val names = mapOf(
            KeyEvent.KEYCODE_ENTER to "Enter",
            KeyEvent.KEYCODE_NUMPAD_ENTER to "Num Enter",
            KeyEvent.KEYCODE_ESCAPE to "Esc",
            KeyEvent.KEYCODE_SPACE to "Space",
            KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_DEL to "Backspace",
            KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
            KeyEvent.KEYCODE_INSERT to "Insert",
            KeyEvent.KEYCODE_MOVE_HOME to "Home",
            KeyEvent.KEYCODE_MOVE_END to "End",
            KeyEvent.KEYCODE_PAGE_UP to "PageUp",
            KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
            KeyEvent.KEYCODE_DPAD_UP to "↑",
            KeyEvent.KEYCODE_DPAD_DOWN to "↓",
            KeyEvent.KEYCODE_DPAD_LEFT to "←",
            KeyEvent.KEYCODE_DPAD_RIGHT to "→",
            KeyEvent.KEYCODE_COMMA to ",",
            KeyEvent.KEYCODE_PERIOD to ".",
            KeyEvent.KEYCODE_SLASH to "/",
            KeyEvent.KEYCODE_SEMICOLON to ";",
            KeyEvent.KEYCODE_EQUALS to "=",
            KeyEvent.KEYCODE_MINUS to "-",
            KeyEvent.KEYCODE_PLUS to "+",
            KeyEvent.KEYCODE_LEFT_BRACKET to "[",
            KeyEvent.KEYCODE_RIGHT_BRACKET to "]",
            KeyEvent.KEYCODE_BACKSLASH to "\\",
            KeyEvent.KEYCODE_APOSTROPHE to "'",
            KeyEvent.KEYCODE_GRAVE to "`",
            KeyEvent.KEYCODE_AT to "@",
            KeyEvent.KEYCODE_POUND to "#",
            KeyEvent.KEYCODE_STAR to "*",
            KeyEvent.KEYCODE_NUMPAD_ADD to "Num +",
            KeyEvent.KEYCODE_NUMPAD_SUBTRACT to "Num -",
            KeyEvent.KEYCODE_NUMPAD_MULTIPLY to "Num *",
            KeyEvent.KEYCODE_NUMPAD_DIVIDE to "Num /",
            KeyEvent.KEYCODE_NUMPAD_DOT to "Num .",
            KeyEvent.KEYCODE_NUMPAD_EQUALS to "Num =",
            KeyEvent.KEYCODE_VOLUME_UP to "Volume Up",
            KeyEvent.KEYCODE_VOLUME_DOWN to "Volume Down",
        )

        /**
         * Arithmetic relies on each range's codes being consecutive: numpad 7 gives Num 7, F5
         * gives F5, an unnamed code 300 gives Key 300.
         */
        fun keyName(code: Int): String = when (code) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ->
                ('A' + (code - KeyEvent.KEYCODE_A)).toString()

            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
                (code - KeyEvent.KEYCODE_0).toString()

            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                "Num ${code - KeyEvent.KEYCODE_NUMPAD_0}"

            in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 ->
                "F${code - KeyEvent.KEYCODE_F1 + 1}"

            else -> names[code] ?: "Key $code"
        }
    }
}
