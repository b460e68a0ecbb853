package com.bradania.zotero.help

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics

/**
 * Wraps a single control and shows the [HintId] hint above it while the tour is
 * on that step.
 *
 * **Hoisted visibility, not the hint's own gestures.** This anchor reacts to
 * `HintCenter.showing` and only shows the tooltip when it is the registered
 * owner of that hint. [RichTooltip] is used with a persistent tooltip state,
 * and TooltipBox's user input is disabled, so the wrapped [content] keeps its
 * own tap handling unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HintAnchor(
    id: HintId,
    modifier: Modifier = Modifier,
    offerOnAppear: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Stable identity per anchor instance, so the center can tell several
    // anchors of the same id apart.
    val token = remember { Any() }
    // Registers this anchor while it is composed and drops the claim when it
    // leaves composition.
    DisposableEffect(id, token) {
        HintCenter.register(id, token)
        onDispose { HintCenter.unregister(id, token) }
    }
    if (offerOnAppear) {
        // Keyed on id, so the offer is made when the anchor appears or its id changes, not on
        // every recomposition.
        LaunchedEffect(id) { HintCenter.offer(id) }
    }

    // Persistent so the hint stays up until it is closed instead of timing out; it starts hidden
    // so nothing shows before ownership is known.
    val tooltipState = rememberTooltipState(initialIsVisible = false, isPersistent = true)
    // Both checks are needed: when several anchors of the same id are composed, only the
    // registered owner shows the hint.
    val mine = HintCenter.showing == id && HintCenter.isOwner(id, token)
    // Keyed on mine, so the tooltip is shown or dismissed only when this anchor's claim on the
    // visible step flips.
    LaunchedEffect(mine) {
        if (mine) tooltipState.show() else tooltipState.dismiss()
    }

    Box(modifier = modifier) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
                TooltipAnchorPosition.Above,
                spacingBetweenTooltipAndAnchor = 8.dp,
            ),
            tooltip = {
                RichTooltip(
                    modifier = Modifier.widthIn(max = 320.dp),
                    text = {
                        Text(
                            text = stringResource(HintCenter.textOf(id)),
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    },
                    action = {
                        // Tapping OK and dismissing from outside both close the hint; only the
                        // reason passed to analytics differs.
                        TextButton(
                            onClick = { HintCenter.close(id, Analytics.HintClose.OK) },
                            content = `ComposableSingletons$HintAnchorKt`.commonOkLabel,
                        )
                    },
                )
            },
            state = tooltipState,
            onDismissRequest = { HintCenter.close(id, Analytics.HintClose.OUTSIDE) },
            focusable = false,
            enableUserInput = false,
        ) {
            content()
        }
    }
}
