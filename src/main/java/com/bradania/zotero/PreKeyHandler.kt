package com.bradania.zotero

import androidx.compose.ui.input.key.KeyEvent

/** Pre-dispatch key handler: passes the native key event to [MainActivity.handleKey], tagged "pre". */
internal fun MainActivity.handlePreKey(event: KeyEvent): Boolean =
    handleKey(event.nativeKeyEvent, "pre")
