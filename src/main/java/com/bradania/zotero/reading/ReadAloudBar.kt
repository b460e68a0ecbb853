/*
 * Wraps a ReadAloudController in two composables: a toolbar whose buttons call its navigation,
 * pause-toggle, rate and stop methods, and an effect that calls interrupt when accessibility focus
 * moves. The toolbar reads controller.state and controller.rate on each composition to pick the
 * play or pause icon and the rate label. The effect records when state last became PLAYING. It
 * installs a delegate on the window's content view that interrupts only while playing, with touch
 * exploration on, once the settle time has passed. The previous delegate is put back on dispose.
 */
package com.bradania.zotero.reading

import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.bradania.zotero.R
import com.bradania.zotero.ui.ChromePill
import java.text.NumberFormat

/**
 * Compact bar of read-aloud controls driving a [ReadAloudController]: paragraph/sentence
 * jumps, play/pause, a speed dropdown, and stop, shown inside a `ChromePill`.
 */
@Composable
fun ReadAloudBar(
    controller: ReadAloudController,
    modifier: Modifier = Modifier,
) {
    ChromePill(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = controller::previousParagraph) {
                Icon(Icons.Outlined.SkipPrevious, stringResource(R.string.read_aloud_prev_paragraph))
            }
            IconButton(onClick = controller::previousSentence) {
                Icon(Icons.Outlined.FastRewind, stringResource(R.string.read_aloud_prev_sentence))
            }
            // Computed once per composition, so the icon and its description always agree: Pause
            // while PLAYING, PlayArrow for any other state.
            val playing = controller.state == ReadAloudController.State.PLAYING
            IconButton(onClick = controller::togglePause) {
                Icon(
                    if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    stringResource(if (playing) R.string.read_aloud_pause else R.string.read_aloud_resume),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(onClick = controller::nextSentence) {
                Icon(Icons.Outlined.FastForward, stringResource(R.string.read_aloud_next_sentence))
            }
            IconButton(onClick = controller::nextParagraph) {
                Icon(Icons.Outlined.SkipNext, stringResource(R.string.read_aloud_next_paragraph))
            }
            Box(contentAlignment = Alignment.TopStart) {
                // Kept in this Box's remember slot, so the menu's open state survives
                // recomposition but resets if the bar leaves composition.
                var expanded by remember { mutableStateOf(false) }
                val speedLabel = stringResource(R.string.read_aloud_speed)
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier.semantics {
                        // The spoken label joins the localized speed string with the same
                        // formatted rate the button shows, so both change together when the rate
                        // changes.
                        contentDescription = "$speedLabel ${rateText(controller.rate)}"
                    },
                ) {
                    Text(rateText(controller.rate))
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Each RATE_CHOICES entry becomes an item; choosing one closes the menu before
                    // changing the rate.
                    ReadAloudController.RATE_CHOICES.forEach { r ->
                        DropdownMenuItem(
                            text = { Text(rateText(r)) },
                            onClick = {
                                expanded = false
                                controller.changeRate(r)
                            },
                        )
                    }
                }
            }
            IconButton(onClick = controller::stop) {
                Icon(Icons.Outlined.Close, stringResource(R.string.read_aloud_close))
            }
        }
    }
}

/**
 * Uses the default locale's number format with at most two fraction digits, then appends a
 * multiplication sign: 1.25f gives "1.25×" and 1.0f gives "1×" in an English locale, while 1.5f
 * gives "1,5×" in a German one.
 */
private fun rateText(r: Float): String =
    NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(r) + "\u00d7"

/**
 * While TalkBack's touch exploration is enabled, interrupts read-aloud when accessibility focus
 * moves within the window's content view. Focus events arriving within [TALKBACK_SETTLE_MS] of
 * playback (re)starting are ignored.
 *
 * The hook is an accessibility delegate on `android.R.id.content`; every event is still forwarded
 * to the previously installed delegate (or the default handling), and that delegate is restored
 * on dispose.
 */
@Composable
fun PauseReadAloudOnTalkBackFocus(controller: ReadAloudController) {
    val view = LocalView.current
    // Lets the delegate, which is installed once per view, read the latest controller without
    // being reinstalled when the argument changes.
    val currentController by rememberUpdatedState(controller)
    // When playback most recently entered PLAYING.
    val playingSince = remember { longArrayOf(0L) }
    // Reruns on each state change but stamps the time only on entry into PLAYING. A one-element
    // array lets the delegate's closure see the new value without recomposition.
    LaunchedEffect(controller.state) {
        if (controller.state == ReadAloudController.State.PLAYING) {
            playingSince[0] = SystemClock.uptimeMillis()
        }
    }
    DisposableEffect(view) {
        val accessibilityManager = view.context.getSystemService(AccessibilityManager::class.java)
        val contentView = view.rootView.findViewById<ViewGroup>(android.R.id.content)
        // With no content view or manager, nothing is installed and dispose does nothing.
        if (contentView == null || accessibilityManager == null) {
            return@DisposableEffect onDispose {}
        }
        // The delegate getter is read only on API 29 and above. Below that, null is kept, events
        // fall back to default handling, and dispose clears the delegate.
        val original = if (Build.VERSION.SDK_INT >= 29) contentView.accessibilityDelegate else null
        val delegate: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onRequestSendAccessibilityEvent(
                host: ViewGroup,
                child: View,
                event: AccessibilityEvent,
            ): Boolean {
                // Example: playback starts at uptime 10000 ms. A focus event at 11200 gives 1200,
                // not above 1500, so it is ignored. One at 11600 gives 1600, which interrupts. The
                // event is forwarded either way.
                if (currentController.state == ReadAloudController.State.PLAYING &&
                    event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
                    accessibilityManager.isTouchExplorationEnabled &&
                    // Ignore focus events shortly after playback (re)started.
                    SystemClock.uptimeMillis() - playingSince[0] > TALKBACK_SETTLE_MS
                ) {
                    currentController.interrupt()
                }
                // The result comes from the earlier delegate if there is one, else from the
                // default ViewGroup handling, so this hook never blocks an event itself.
                return original?.onRequestSendAccessibilityEvent(host, child, event)
                    ?: super.onRequestSendAccessibilityEvent(host, child, event)
            }
        }
        contentView.accessibilityDelegate = delegate
        onDispose {
            // Restores the delegate captured at install time, replacing any delegate set on the
            // content view after this one.
            contentView.accessibilityDelegate = original
        }
    }
}

/**
 * Settle window in milliseconds; the check uses strict greater-than against uptimeMillis.
 */
private const val TALKBACK_SETTLE_MS = 1500L
