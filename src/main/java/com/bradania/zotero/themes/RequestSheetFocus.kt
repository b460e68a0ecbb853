/*
 * Requests focus for the sheet, swallowing any exception the request throws.
 */
package com.bradania.zotero.themes

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestSheetFocus(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
