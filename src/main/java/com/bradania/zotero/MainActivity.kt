package com.bradania.zotero

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.bradania.zotero.help.HintCenter
import kotlinx.coroutines.delay

private const val HINT_TICK_MILLIS = 500L
private const val KEYS_LOG_TAG = "BradaniaKeys"
private const val REMINDER_PERMISSION_SETTLE_MILLIS = 2000L
private const val WHATS_NEW_SETTLE_MILLIS = 2000L

/** A full-width home tile with an icon, a title and a detail line. */
@Composable
private fun HomeAction(
    icon: ImageVector,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The card takes the click, so the whole tile is one touch target, not only the text.
    ElevatedCard(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the title next to it already carries the
            // meaning for accessibility.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.padding(start = 14.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** True while a blocking surface or a hint is on screen. */
private fun screenTaken(): Boolean =
    HintCenter.env().blockingUi || HintCenter.showing != null

/**
 * Suspends until the screen has stayed free for [settleMillis] and the user is not busy.
 * Any blocking surface or hint restarts the wait.
 */
private suspend fun awaitQuietScreen(settleMillis: Long) {
    // Null means the screen is taken or the quiet stretch has not begun, so any blocking surface
    // or hint starts the settle count from zero.
    var quietSince: Long? = null
    while (true) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch the
        // wait.
        val now = SystemClock.elapsedRealtime()
        if (screenTaken()) {
            quietSince = null
        } else if (quietSince == null) {
            quietSince = now
        }
        // A busy user only holds the return. The quiet time keeps counting, so the wait ends at
        // the first tick where the user is free.
        if (quietSince != null && now - quietSince >= settleMillis && !HintCenter.env().userBusy) {
            return
        }
        // Polling at 500 ms means the return comes on a tick. With a 2000 ms settle, the earliest
        // return is the fifth free sample, 2000 ms after the first.
        delay(HINT_TICK_MILLIS)
    }
}
