/*
 * Shows a dialog for editing the reader toolbar, where each tap writes a new layout to `AppPrefs`
 * straight away instead of holding edits until Done. The layout is read once per composition, and
 * each preset chip, move arrow and switch builds its replacement from that value through
 * `fromPreset`, `moved` or `toggled`. A snapshot taken on first composition is compared with the
 * stored layout when the dialog leaves composition, to decide whether to send one analytics event.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * Per-tool toolbar configure dialog. Every mutation flows through
 * `AppPrefs.updateToolbarLayout(...)`.
 *
 * - Top row: presets. Tapping writes the preset's layout (preserving the
 *   user's enabled-set) and a horizontal-scroll bar exposes every preset.
 * - Body: ordered rows. Each row shows the tool icon, label, ↑ / ↓ move
 *   buttons, and a Switch toggle.
 *
 * The footer shows [capacity], which defaults to `ToolRailCapacity.last`.
 */
@Composable
fun ToolbarCustomizeDialog(
    capacity: Int = ToolRailCapacity.last,
    onDismiss: () -> Unit,
) {
    // Every click handler below derives its new layout from this value as read in the current
    // composition, not by re-reading `AppPrefs` inside the handler.
    val layout = AppPrefs.toolbarLayout
    // `remember` keeps the first-composition value across recompositions, so later writes do not
    // move this baseline.
    val openedLayout = remember { layout }
    // Emit once on dismissal, only if the user actually changed the layout.
    DisposableEffect(Unit) {
        // With a `Unit` key the effect is set up once, so this runs a single time when the dialog
        // leaves composition.
        onDispose {
            // Compare against the snapshot taken at open — every toggle /
            // reorder / preset pick mutates `AppPrefs.toolbarLayout` via
            // `updateToolbarLayout`, so an unequal snapshot means "the user
            // touched the toolbar".
            if (AppPrefs.toolbarLayout != openedLayout) {
                // Sent at most once per opening of the dialog, however many edits were made.
                Analytics.featureUsed(Analytics.Feature.TOOLBAR_CUSTOMIZED, surface = Analytics.Surface.PDF)
            }
        }
    }

    // Both the Done button and an outside dismissal only call `onDismiss`. Edits are already
    // saved, so there is no cancel path that restores `openedLayout`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_done)) }
        },
        title = { Text(stringResource(R.string.reader_toolbar_customize_title)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // ── Presets ──
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // One chip per preset, in enum declaration order. `fromPreset` receives
                    // `layout.enabled`, so picking a preset keeps the current on/off choices. The
                    // reset chip after this loop writes the factory layout whole and sends no
                    // setting event.
                    for (p in ReaderToolbarPreset.entries) {
                        // The current composition's enabled set is captured when the handler is
                        // built. Two quick taps before recomposition therefore both start from the
                        // same enabled set.
                        AssistChip(
                            onClick = {
                                AppPrefs.updateToolbarLayout(ReaderToolbarLayout.fromPreset(p, layout.enabled))
                                // p.name is the stable enum identifier, not the
                                // localised stringResource(p.label).
                                Analytics.settingChanged(
                                    Analytics.Setting.TOOLBAR_PRESET,
                                    p.name.lowercase(),
                                )
                            },
                            label = { Text(stringResource(p.label)) },
                            modifier = Modifier.padding(end = 6.dp),
                        )
                    }
                    // Reset to the layout from AppPrefs.roleToolbarFactory().
                    AssistChip(
                        onClick = {
                            AppPrefs.updateToolbarLayout(AppPrefs.roleToolbarFactory())
                        },
                        label = { Text(stringResource(R.string.reader_toolbar_reset_default)) },
                    )
                }
                // Footer hint with the rail capacity.
                Text(
                    text = stringResource(R.string.reader_toolbar_customize_footer, capacity),
                    modifier = Modifier.padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // ── Ordered rows ──
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Rows follow `layout.order`, and `index` controls the arrow buttons. For
                    // example, with four tools `lastIndex` is 3, so row 0 has Up disabled and row
                    // 3 has Down disabled, and every other row has both arrows enabled.
                    itemsIndexed(layout.order) { index, t ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The icon is decorative and has no content description, because the
                            // label text next to it names the tool.
                            Icon(t.icon, contentDescription = null, modifier = Modifier.size(20.dp))
                            // `weight(1f)` gives the label all leftover row width, which pushes
                            // the arrows and switch to the trailing edge whatever the label's
                            // length.
                            Text(
                                stringResource(t.label),
                                modifier = Modifier.weight(1f).padding(start = 10.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Up / down move buttons.
                            IconButton(
                                onClick = {
                                    AppPrefs.updateToolbarLayout(layout.moved(t, -1))
                                },
                                modifier = Modifier.size(32.dp),
                                enabled = index > 0,
                            ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = null) }
                            // This mirrors the Up button with a step of +1. Disabling it on the
                            // last row keeps `moved` from being asked to go past the end.
                            IconButton(
                                onClick = {
                                    AppPrefs.updateToolbarLayout(layout.moved(t, +1))
                                },
                                modifier = Modifier.size(32.dp),
                                enabled = index < layout.order.lastIndex,
                            ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) }
                            // Toggle switch.
                            val isOn = t in layout.enabled
                            // The new checked value passed to `onCheckedChange` is ignored.
                            // `toggled(t)` flips membership based on `layout`, and `isOn` shows
                            // membership in `layout.enabled`. `scale(0.8f)` shrinks only the
                            // drawing, so the switch still takes its full measured space in the
                            // row.
                            Switch(
                                checked = isOn,
                                onCheckedChange = {
                                    AppPrefs.updateToolbarLayout(layout.toggled(t))
                                },
                                modifier = Modifier.padding(start = 6.dp).scale(0.8f),
                            )
                        }
                    }
                }
            }
        },
    )
}
