package com.bradania.zotero.settings

import androidx.compose.ui.focus.FocusRequester

/**
 * Hand the keyboard to the recorder; a failure to take focus is ignored.
 */
internal fun requestRecorderFocus(focus: FocusRequester) {
    // Any throw from requestFocus is dropped; recording simply runs without focus.
    runCatching { focus.requestFocus() }
}
