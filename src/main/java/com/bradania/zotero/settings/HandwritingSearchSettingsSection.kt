/*
 * Settings block for handwriting search, drawn only on supported devices: a heading, an on/off
 * toggle, and a line with the number of handwriting pages. The toggle reads its state from
 * AppPrefs.handwritingSearchEnabled and hands each change to HandwritingSearch.setEnabled. That
 * same flag keys an effect that recounts the pages on the IO dispatcher.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.handwriting.HandwritingSearch
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opt-in handwriting search. Hidden entirely on devices where handwriting search
 * isn't supported.
 */
@Composable
fun HandwritingSearchSection() {
    val context = LocalContext.current
    if (!HandwritingSearch.isSupportedOnThisDevice(context)) return

    Text(
        text = stringResource(R.string.settings_handwriting_search_section),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 18.dp),
    )
    // The lambda gets the new checked value and passes it on with the context.
    ToggleRow(
        title = stringResource(R.string.settings_handwriting_search_toggle),
        footer = stringResource(R.string.settings_handwriting_search_footer),
        checked = AppPrefs.handwritingSearchEnabled,
    ) { HandwritingSearch.setEnabled(context, it) }

    // The handwriting page count is read off-thread; a failed read counts as zero.
    var inkPages by remember { mutableIntStateOf(0) }
    // Keying on the flag restarts the count each time the flag's value changes, and Compose
    // cancels any count still running.
    LaunchedEffect(AppPrefs.handwritingSearchEnabled) {
        inkPages = withContext(Dispatchers.IO) {
            runCatching { LibraryTextIndex(context).inkPageCount() }
                .getOrDefault(0)
        }
    }
    // A count of zero hides the line, and so does a failed read, which is stored as zero.
    if (AppPrefs.handwritingSearchEnabled && inkPages > 0) {
        Text(
            text = stringResource(R.string.settings_handwriting_search_pages, inkPages),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
