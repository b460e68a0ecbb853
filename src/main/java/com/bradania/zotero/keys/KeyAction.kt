package com.bradania.zotero.keys

import androidx.compose.ui.input.key.Key

/** Alternative chords treated as Ctrl+Plus: `=` and `;` with or without Shift, and numpad `+`. */
internal val plusAliases = listOf(
    ctrl(Key.Equals), ctrlShift(Key.Equals),
    ctrl(Key.Semicolon), ctrlShift(Key.Semicolon),
    ctrl(Key.NumPadAdd),
)

/**
 * Built from Compose keys via nativeKeyCode, so these chords equal and encode like chords made
 * from KeyEvent codes.
 */
private fun ctrl(key: Key) = Chord.key(key, ctrl = true)

private fun ctrlShift(key: Key) = Chord.key(key, ctrl = true, shift = true)

private fun plain(key: Key) = Chord.key(key)

private fun shift(key: Key) = Chord.key(key, shift = true)

private fun alt(key: Key) = Chord.key(key, alt = true)

private fun ctrlAlt(key: Key) = Chord.key(key, ctrl = true, alt = true)
