/*
 * Reports paper open and close to a remembered Stay and marks the offer owed once a paper stays
 * open for 180 seconds. When the library turns quiet, it checks the owed state, waits half a
 * second, and presents the offer if the caller accepts.
 */
package com.bradania.zotero.billing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay

@Composable
fun FirstPaperReadOfferEffect(
    ownPaper: Any?,
    libraryQuiet: Boolean,
    shows: (Boolean) -> Boolean,
    present: () -> Unit,
    clock: () -> Long = System::currentTimeMillis,
) {
    val stay = remember { FirstPaperReadOffer.Stay(clock) }
    val currentShows by rememberUpdatedState(shows)
    val currentPresent by rememberUpdatedState(present)

    // Keyed on ownPaper, so switching papers closes the old stay before opening the new one, and a
    // null paper records nothing.
    DisposableEffect(ownPaper) {
        if (ownPaper != null) stay.opened()
        onDispose { if (ownPaper != null) stay.closed() }
    }

    // After three minutes with the paper open, the offer becomes owed.
    LaunchedEffect(ownPaper) {
        ownPaper ?: return@LaunchedEffect
        delay(180_000L)
        FirstPaperReadOffer.noteOwed()
    }

    LaunchedEffect(libraryQuiet) {
        if (!libraryQuiet) return@LaunchedEffect
        val owed = FirstPaperReadOffer.owed()
        // Both null and false stop here; only an explicit true goes on.
        if (stay.judge(owed) != true) return@LaunchedEffect
        // If libraryQuiet flips back to false during this wait, the effect is cancelled and
        // nothing is shown.
        delay(500L)
        if (currentShows(stay.take(owed))) {
            FirstPaperReadOffer.markShown()
            currentPresent()
        }
    }
}
