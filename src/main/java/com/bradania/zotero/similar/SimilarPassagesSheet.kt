package com.bradania.zotero.similar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

/**
 * This label reuses the account_done string, so editing that resource also changes the Done text
 * on the account screens.
 */
internal val DoneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_done)) }

// Loading state: a centred progress indicator with breathing room.
internal val LoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        // The fixed 24dp spinner plus 20dp padding on every side gives this loading row a height
        // of about 24 + 2×20 = 64dp.
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    }
}

// Failure state: a muted failure note.
internal val FailedNote: @Composable LazyItemScope.() -> Unit =
    { Note(stringResource(R.string.similar_failed)) }

// Empty state: a muted "nothing found" note.
internal val NoResultsNote: @Composable LazyItemScope.() -> Unit =
    { Note(stringResource(R.string.similar_no_results)) }

// The trailing footer note in muted small print; only the top gap is added here.
internal val FooterText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.similar_footer),
        modifier = Modifier.padding(top = 14.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val IndexNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.similar_index_now)) }

/**
 * Shows the same similar_index_now text as IndexNowLabel but is a separate lambda, so changing one
 * label's content leaves the other unchanged.
 */
internal val IndexNowSecondaryLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.similar_index_now)) }

/**
 * This uses a different string from OpenLabel, so the two open actions can carry distinct text.
 */
internal val OpenBesideLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.similar_open_beside)) }

internal val OpenLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.similar_open)) }
