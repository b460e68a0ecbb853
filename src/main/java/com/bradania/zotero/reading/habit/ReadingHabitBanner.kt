/*
 * Renders a compact banner from the reading-habit store's paper records and rebuilds it whenever
 * the store notifies its listeners. A generation counter, bumped by a store listener, keys the
 * remembered computation, so ReadingHabitLines.lines reruns only on store changes and not on every
 * recomposition. When the weekly line or the recall card is composed, effects report back to
 * ReadingHabitLines so that what was shown is recorded. The listener is added when the banner
 * enters composition and removed when it leaves or the store instance changes.
 */
package com.bradania.zotero.reading.habit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import java.time.ZoneId

/**
 * The reading-habit banner.
 *
 * Shown only when the current edition offers the reading guide
 * ([BradaniaEdition.offersReadingGuide]) and a [ReadingHabitStore.live] store exists.
 *
 * It can show two things:
 *  - the weekly line, whose counts are recorded once it has been shown;
 *  - the gap-recall card, with a button that opens the paper's recall.
 *
 * When neither has anything to say, it draws nothing. The wording comes from
 * [ReadingHabitLines].
 */
@Composable
fun ReadingHabitBanner(
    isOpenable: (String) -> Boolean,
    now: () -> Long = { System.currentTimeMillis() },
) {
    if (!BradaniaEdition.current.offersReadingGuide) return
    // Both early returns happen before any state or subscription is created, so a hidden banner
    // neither listens to the store nor computes lines.
    val live = ReadingHabitStore.live ?: return
    val context = LocalContext.current
    // The strings are rebuilt only when the context instance changes.
    val words = remember(context) { AndroidHabitStrings.words(context) }

    // Recompute the lines whenever the store reports a change.
    var generation by remember { mutableIntStateOf(0) }
    DisposableEffect(live) {
        // The listener ignores the String it receives, so every store event forces one recompute.
        val listener: (String) -> Unit = { generation++ }
        live.listeners += listener
        onDispose { live.listeners -= listener }
    }

    // The key is only the generation, so the day from now() is read when the lines are computed. A
    // new day with no store event keeps the old lines.
    val lines = remember(generation) {
        ReadingHabitLines.lines(
            live.papers(),
            LocalDay.of(now(), ZoneId.systemDefault()),
            ZoneId.systemDefault(),
            words,
            isOpenable,
        )
    }
    // With nothing to show, not even the Surface is drawn.
    if (lines.week == null && lines.recall == null) return

    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            lines.week?.let { text ->
                Text(text, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Record the counts once the weekly line has been shown.
                LaunchedEffect(text) {
                    // The effect is keyed on the text, so it runs again only when the weekly text
                    // changes or the banner re-enters composition. lines.counts comes from the
                    // same computation as the text.
                    ReadingHabitLines.noteWeekShown(
                        ReadingHabitStore.preferences,
                        LocalDay.of(now(), ZoneId.systemDefault()),
                        lines.counts,
                    )
                }
            }
            // The recall effect below is keyed on the paper key and index, so a different card is
            // recorded once per display.
            lines.recall?.let { c ->
                Row(modifier = Modifier.padding(top = if (lines.week != null) 6.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.guide_notify_recall_title),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        val body = buildString {
                            append(c.title); append(" · ")
                            // An after value of 7 or more picks the seven-day wording. For
                            // example, after = 7 picks when_7 and after = 5 picks when_3.
                            append(stringResource(
                                if (c.after >= 7) R.string.library_guide_recall_when_7
                                else R.string.library_guide_recall_when_3))
                        }
                        Text(body, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                    }
                    // The button does not change the store. It hands the inbox a target that opens
                    // this paper's recall and marks the request as coming from the library.
                    TextButton(onClick = {
                        ReadingGuideLinkInbox.request(ReadingGuideLink.Target(
                            c.key, ReadingGuideLink.Open.RECALL, ReadingGuideLink.Via.LIBRARY))
                    }) { Text(stringResource(R.string.library_guide_recall_review)) }
                }
                // Note that the recall card was shown.
                LaunchedEffect(c.key, c.index) { ReadingHabitLines.noteRecallShown(live, c, now()) }
            }
        }
    }
}
