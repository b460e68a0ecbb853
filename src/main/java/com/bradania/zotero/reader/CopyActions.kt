package com.bradania.zotero.reader

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.HistoryEdu
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.DeviceRole

// The context-aware “copy with citation” action’s icon.
val copyWithCitationIcon: ImageVector
    get() = Icons.Outlined.HistoryEdu

/**
 * Shows the first of [choices] whose content fits the available width, falling back to the last
 * one. Each candidate before the last is composed with `probe = true` only to be measured.
 */
@Composable
fun <T> FirstThatFits(
    choices: List<T>,
    modifier: Modifier = Modifier,
    content: @Composable (choice: T, probe: Boolean) -> Unit,
) {
    SubcomposeLayout(modifier) { constraints ->
        val probeConstraints = Constraints(maxHeight = constraints.maxHeight)
        var shown = choices.lastIndex
        // The last choice is never probed: it is the fallback and is shown even if it overflows.
        // [choices] must not be empty, because with none [shown] stays -1 and the lookup below
        // throws.
        for (i in 0 until choices.lastIndex) {
            // Each index gets its own slot key, so a probe and the shown composition (probe =
            // false) never share state.
            val width = subcompose("probe-$i") { content(choices[i], true) }
                .maxOfOrNull { it.measure(probeConstraints).width } ?: 0
            if (width <= constraints.maxWidth) {
                shown = i
                break
            }
        }
        // Choices are tried in order, so the first that fits wins. For example, with 200 px
        // available and widths 260, 180, 120, index 1 is shown.
        val placeables = subcompose("shown-$shown") { content(choices[shown], false) }
            .map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        // All nodes sit at the origin, and the layout takes the size of the widest and tallest of
        // them.
        layout(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}

/** Returns a function that puts plain text on the system clipboard. */
@Composable
fun rememberCopy(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on the context, so a new context yields a fresh function. If no clipboard service is
    // found, the copy does nothing.
    return remember(context) {
        { text: String ->
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Folioscope", text))
        }
    }
}

/**
 * One bar action: an icon button in [BarStyle.ICONS], otherwise a tonal button with icon, label
 * and an optional [trailing] icon. [first] drops the leading gap.
 */
@Composable
fun BarActionButton(
    icon: ImageVector,
    label: String,
    style: BarStyle,
    first: Boolean = false,
    enabled: Boolean = true,
    trailing: ImageVector? = null,
    onClick: () -> Unit,
) {
    // No gap before the first action; labelled bars get a wider gap than tight or icon bars.
    val start = when {
        first -> 0.dp
        style == BarStyle.LABELLED -> 8.dp
        else -> 4.dp
    }
    val modifier = Modifier.padding(start = start)
    if (style == BarStyle.ICONS) {
        FilledTonalIconButton(onClick, modifier, enabled) {
            // With no visible text, [label] serves as the icon's content description.
            Icon(icon, label, Modifier.size(20.dp))
        }
        return
    }
    val contentPadding = if (style == BarStyle.TIGHT) PaddingValues(12.dp, 8.dp) else ButtonDefaults.ContentPadding
    FilledTonalButton(onClick, modifier, enabled, contentPadding = contentPadding) {
        // The icon has no description because the label text beside it already names the action.
        Icon(icon, null, Modifier.size(18.dp))
        Text(label, Modifier.padding(start = 6.dp), maxLines = 1)
        if (trailing != null) Icon(trailing, null, Modifier.size(18.dp))
    }
}

/**
 * The shared copy cluster — Copy (the selection text) and, where the reader has a quote context,
 * "Copy with page" (a quote + reference linked to the page).
 */
@Composable
fun CopyButtons(
    text: String?,
    citation: String?,
    probe: Boolean,
    style: BarStyle,
    onCopied: () -> Unit,
    onCopiedWithPage: () -> Unit,
    // The context-aware “copy with citation” action, shown after “Copy with page”; null when the
    // host has nothing to cite.
    onCopyWithCitation: (() -> Unit)? = null,
    // Writing devices lead with the citation actions, so Copy + “Copy with page” move to the
    // trailing edge instead of leading the cluster.
    citationFirst: Boolean = false,
    first: Boolean = false,
) {
    val copy = rememberCopy()
    val copyBtn = @Composable { inFirst: Boolean ->
        if (text != null) BarActionButton(
            Icons.Outlined.ContentCopy, stringResource(R.string.reader_copy), style, inFirst,
        ) { copy(text); onCopied() }
    }
    // Normally Copy leads the cluster and takes the [first] slot.
    if (!citationFirst) copyBtn(first)
    if (citation != null) {
        val byRef = @Composable {
            BarActionButton(
                Icons.Outlined.FormatQuote, stringResource(R.string.cite_copy_with_page), style,
                first && citationFirst,
            ) { copy(citation); onCopiedWithPage() }
        }
        // Probe passes skip the hint anchor, so only the shown composition carries the hint.
        if (probe) byRef()
        else HintAnchor(HintId.COPY_WITH_PAGE) { byRef() }
        // The citation action appears only next to "Copy with page", never without a [citation].
        if (onCopyWithCitation != null) {
            BarActionButton(
                copyWithCitationIcon, stringResource(R.string.cite_copy_with_citation), style,
            ) { onCopyWithCitation() }
        }
    }
    // When citations lead, Copy comes last. It takes the [first] slot only if no citation buttons
    // came before it.
    if (citationFirst) copyBtn(first && citation == null)
}

/**
 * The `Copy ▾` menu used when the bar is folded and a context-aware copy (citation or more) is
 * present, so the bar still names the copy.
 */
@Composable
fun CopyMenuButton(
    text: String?,
    citation: String?,
    probe: Boolean,
    style: BarStyle,
    onCopied: () -> Unit,
    onCopiedWithPage: () -> Unit,
    more: List<BarOverflowAction> = emptyList(),
    // The context-aware citation item; null omits it.
    onCopyWithCitation: (() -> Unit)? = null,
) {
    // With nothing but Copy to offer, a plain Copy button is shown instead of a one-item menu.
    if (citation == null && more.isEmpty()) {
        CopyButtons(text, null, probe, style, onCopied, onCopiedWithPage, null)
        return
    }
    val copy = rememberCopy()
    var open by remember { mutableStateOf(false) }
    val menu = @Composable {
        Box(contentAlignment = Alignment.TopStart) {
            BarActionButton(
                Icons.Outlined.ContentCopy, stringResource(R.string.reader_copy), style,
                trailing = Icons.Outlined.ArrowDropDown,
            ) { open = true }
            // Every item closes the menu before running its action.
            DropdownMenu(open, { open = false }) {
                if (text != null) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.reader_copy)) },
                        onClick = { open = false; copy(text); onCopied() },
                        leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) },
                    )
                }
                if (citation != null) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.cite_copy_with_page)) },
                        onClick = { open = false; copy(citation); onCopiedWithPage() },
                        leadingIcon = { Icon(Icons.Outlined.FormatQuote, null) },
                    )
                    if (onCopyWithCitation != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.cite_copy_with_citation)) },
                            onClick = { open = false; onCopyWithCitation() },
                            leadingIcon = { Icon(copyWithCitationIcon, null) },
                        )
                    }
                }
                // The divider is drawn only when copy items sit above the [more] items.
                if (text != null || citation != null) BarOverflowDivider(more)
                BarOverflowItems(more) { open = false }
            }
        }
    }
    if (probe) menu()
    else HintAnchor(HintId.COPY_WITH_PAGE) { menu() }
}

// The copy cluster: the copy buttons, [moreAfter] and the overflow (or inline [more] buttons on
// writing devices) when unfolded; a `Copy ▾` menu followed by [moreAfter] when the bar folds.
@Composable
fun CopyActions(
    text: String?,
    citation: String?,
    probe: Boolean,
    layout: BarLayout,
    onCopied: () -> Unit,
    onCopiedWithPage: () -> Unit,
    // The context-aware “copy with citation” action (null = nothing to cite).
    onCopyWithCitation: (() -> Unit)? = null,
    more: List<BarOverflowAction> = emptyList(),
    // Content placed after the copy cluster.
    moreAfter: @Composable () -> Unit = {},
    // Writing devices lead the cluster with the citation action, put Copy + “Copy with page”
    // after it, and show [more] as inline buttons instead of an overflow.
    writingFirst: Boolean = false,
    first: Boolean = false,
) {
    // When folded, [more] moves into the Copy menu, and [moreAfter] still follows it.
    if (layout.folded) {
        CopyMenuButton(text, citation, probe, layout.style, onCopied, onCopiedWithPage, more, onCopyWithCitation)
        moreAfter()
        return
    }
    CopyButtons(text, citation, probe, layout.style, onCopied, onCopiedWithPage, onCopyWithCitation, writingFirst, first)
    moreAfter()
    // Writing devices show each [more] action as an inline button; other devices put them behind
    // an overflow button.
    if (writingFirst) {
        more.forEach { action ->
            BarActionButton(action.icon, action.label, layout.style, onClick = action.onClick)
        }
    } else {
        BarMoreButton(more, layout.style)
    }
}

/** Whether bars lead with the writing/citation actions: true on desktop devices. */
@Composable
fun barWritingFirst(): Boolean = AppPrefs.deviceRole == DeviceRole.DESKTOP

/** The controller copy's Android strings (BibTeX / standard copied toasts, the key line). */
@Composable
fun citationCopyMessages(): CitationCopy.Messages {
    // Resources are captured here because the key-line lambda formats its text later, outside
    // composition.
    val r = LocalResources.current
    return CitationCopy.Messages(
        stringResource(R.string.cite_busy),
        stringResource(R.string.cite_done_bibtex),
        stringResource(R.string.cite_done_bibtex_basic),
        { label -> r.getString(R.string.cite_done_key, label) },
    )
}

/**
 * The citation menu items — `BibTeX` and `Copy key` — for a host whose [controller] can cite;
 * [onPicked] runs before the copy starts.
 */
@Composable
fun CitationMenuItems(controller: ReaderController, onPicked: () -> Unit) {
    // The strings are resolved during composition, since [stringResource] cannot be called from
    // the click handlers.
    val messages = citationCopyMessages()
    DropdownMenuItem(
        text = { Text(stringResource(R.string.cite_copy_bibtex)) },
        onClick = { onPicked(); controller.copyCitation(CitationCopy.Kind.BIBTEX, messages) },
        leadingIcon = { Icon(Icons.Outlined.HistoryEdu, null) },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.cite_copy_key)) },
        onClick = { onPicked(); controller.copyCitation(CitationCopy.Kind.KEY, messages) },
        leadingIcon = { Icon(Icons.Outlined.Tag, null) },
    )
}
