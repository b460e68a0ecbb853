package com.bradania.zotero.keys

/**
 * File: com.bradania.zotero.keys.KeyRouting.kt
 * Description: The pure decision core for keystroke routing: which scopes are alive under
 * which front, which paper actions stay live in reading mode, which keystrokes a typing
 * context lets through, and which actions repeat while held.
 * Constraints: Android-free. The key codes are the platform's own values, written as plain
 * numbers so the core need not import android.view.
 */

object KeyRouting {

  /** Android key codes of A, C, V, X, Z and Y. */
  private val TEXT_EDITING_KEYS = setOf(
    29, 31,
    50, 52, 54,
    53,
  )

  /** Android key codes of the arrows, Home, End, Delete and Forward Delete. */
  private val TEXT_NAVIGATION_KEYS = setOf(
    21, 22,
    19, 20,
    122, 123,
    67, 112,
  )

  /** Actions that keep firing while their key is held; everything else fires once per press. */
  val repeatable: Set<KeyAction> = setOf(
    KeyAction.PAGE_UP, KeyAction.PAGE_DOWN, KeyAction.PAGE_LINE_UP, KeyAction.PAGE_LINE_DOWN,
    KeyAction.READING_PAGE_UP, KeyAction.READING_PAGE_DOWN,
    KeyAction.READING_LINE_UP, KeyAction.READING_LINE_DOWN,
    KeyAction.ZOOM_IN, KeyAction.ZOOM_OUT,
    KeyAction.READING_TEXT_LARGER, KeyAction.READING_TEXT_SMALLER,
    KeyAction.NEXT_MATCH, KeyAction.PREVIOUS_MATCH,
    KeyAction.READING_NEXT_MATCH, KeyAction.READING_PREVIOUS_MATCH,
    KeyAction.OUTLINE_SELECT_UP, KeyAction.OUTLINE_SELECT_DOWN,
  )

  /** Which scopes are alive under a front, in lookup order. */
  fun scopesFor(front: KeyFront): List<KeyScope> = when (front) {
    // Scopes earlier in the list are looked up first, so THEME comes before the reading and paper
    // scopes.
    KeyFront.READER_READING -> listOf(KeyScope.THEME, KeyScope.READING, KeyScope.PAPER, KeyScope.WINDOW)
    KeyFront.READER_PDF -> listOf(KeyScope.THEME, KeyScope.PAPER, KeyScope.WINDOW)
    KeyFront.LIBRARY -> listOf(KeyScope.LIBRARY, KeyScope.WINDOW)
    // Outside reader and library, only window-wide shortcuts apply.
    KeyFront.OTHER -> listOf(KeyScope.WINDOW)
  }

  /** In reading mode, paper-scope actions are live only when marked `bothModes`. */
  fun alive(front: KeyFront, scope: KeyScope, action: KeyAction): Boolean =
    front != KeyFront.READER_READING || scope != KeyScope.PAPER || action.bothModes

  /**
   * Whether a chord may act as a shortcut while text is being typed: Esc without a command
   * modifier and volume keys always; otherwise only command-modified chords that leave the
   * text navigation keys (and, without Alt, the text editing keys) alone.
   */
  fun allowedWhileTyping(chord: Chord): Boolean {
    // Esc with a command modifier is not let through here. It falls through to the rules below.
    if (chord.keyCode == KEYCODE_ESCAPE && !chord.hasCommandModifier) return true
    if (chord.isVolumeKey) return true
    // Unmodified keys always go to the text being typed.
    if (!chord.hasCommandModifier) return false
    // With Alt, the editing letters may act as shortcuts, but navigation keys stay with the text.
    if (chord.alt) return chord.keyCode !in TEXT_NAVIGATION_KEYS
    if (chord.keyCode in TEXT_NAVIGATION_KEYS) return false
    // For example, Ctrl+C stays with the text field's own copy.
    return chord.keyCode !in TEXT_EDITING_KEYS
  }

  /**
   * Android's KEYCODE_ESCAPE.
   */
  private const val KEYCODE_ESCAPE = 111
}
