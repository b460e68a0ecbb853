/*
 * Offers the keyboard-shortcuts hint only when activity.hasHardwareKeyboard is true and either the
 * library is showing or a workspace is open.
 */
package com.bradania.zotero

import androidx.compose.runtime.MutableState
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.reader.ReaderWorkspace

internal fun showShortcutsHint(
    activity: MainActivity,
    current: ReaderWorkspace?,
    showLibrary: MutableState<Boolean>,
) {
    if (!activity.hasHardwareKeyboard) return
    if (showLibrary.value || current != null) HintCenter.offer(HintId.SHORTCUTS)
}
