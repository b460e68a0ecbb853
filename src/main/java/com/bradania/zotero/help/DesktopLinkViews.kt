/*
 * Shows the desktop-app upsell in three forms: a dialog, a page, and a single line with a share
 * button, plus a dismissable banner that wraps that line. The dialog and the page both render
 * DesktopLinkContent, which shows a body text, three numbered points, a share button and a copy
 * button. Both buttons pass the placement and the app locale to DesktopLinkSharing. The copy
 * button keeps a local copied flag that a LaunchedEffect clears after COPIED_MILLIS. The banner
 * asks DesktopUnlockedNote whether it is visible, passing whether AccountStore has an active id,
 * and closes through the same object.
 */
package com.bradania.zotero.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.ui.appLocale
import com.bradania.zotero.zotero.AccountStore
import java.util.Locale
import kotlinx.coroutines.delay

/** How long the "Copied" confirmation holds before the button returns to normal. */
private const val COPIED_MILLIS = 2_000L

/**
 * The desktop-app upsell as a dialog, closed by its close button, back or a tap outside.
 * [DesktopLinkPage] shows the same content as a page.
 */
@Composable
fun DesktopLinkDialog(placement: DesktopLink.Placement, onDismiss: () -> Unit) {
    // The dialog sizes itself (up to 480 dp) instead of using the platform default width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The 16 dp padding keeps a margin from the screen edges, since the platform default width
        // is off. On wide screens widthIn caps the card at 480 dp.
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 480.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 2.dp,
        ) {
            // The scroll keeps all the content reachable when the screen is short or the font is
            // large. The end padding is only 12 dp so the close button sits close to the edge. The
            // content adds another 12 dp at its end, so the text ends 24 dp from the edge,
            // matching the start.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 24.dp),
            ) {
                // Top alignment plus the 10 dp top padding on the title lines the first line of
                // text up with the close button, instead of centring it against a wrapped title.
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the title only the width left after the close button, so a
                    // long translation wraps instead of pushing the button out.
                    Text(
                        text = stringResource(R.string.desktop_sheet_title),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 10.dp)
                            .semantics { heading() },
                    )
                    // The close button calls the same onDismiss as back and a tap outside, so the
                    // caller handles all three ways of closing in one place.
                    IconButton(onClick = onDismiss, content = `ComposableSingletons$DesktopLinkViewsKt`.commonCloseIcon)
                }
                // The extra end padding is explained at the Column above.
                DesktopLinkContent(placement = placement, modifier = Modifier.padding(end = 12.dp))
            }
        }
    }
}

/** The same content as a page, without the dialog chrome. */
@Composable
fun DesktopLinkPage(placement: DesktopLink.Placement) {
    // The title and the content are emitted straight into whatever layout the caller provides, so
    // the caller needs a vertical container to stack them.
    Text(
        text = stringResource(R.string.desktop_sheet_title),
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics { heading() },
    )
    // The page shares its content with the dialog; only the title style and the chrome differ.
    DesktopLinkContent(placement = placement)
}

/**
 * Holds the content shared by the dialog and the page. The locale is read once here and passed to
 * both buttons, so share and copy use the same locale.
 */
@Composable
private fun DesktopLinkContent(
    placement: DesktopLink.Placement,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val locale = appLocale()
    Column(modifier = modifier) {
        Text(
            text = stringResource(R.string.desktop_sheet_body),
            modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The ordinal is passed explicitly and shows in the circle; reordering the calls means
        // renumbering them.
        DesktopPoint(1, R.string.desktop_sheet_read_title, R.string.desktop_sheet_read_body)
        DesktopPoint(2, R.string.desktop_sheet_think_title, R.string.desktop_sheet_think_body)
        DesktopPoint(3, R.string.desktop_sheet_write_title, R.string.desktop_sheet_write_body)

        // The share button and the copy button both send the same placement and locale.
        Button(
            onClick = { DesktopLinkSharing.share(context, placement, locale) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            content = `ComposableSingletons$DesktopLinkViewsKt`.desktopSendLabel,
        )

        DesktopLinkCopyButton(
            placement = placement,
            locale = locale,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}

/**
 * title and body are string resource ids, not text.
 */
@Composable
private fun DesktopPoint(number: Int, title: Int, body: Int) {
    // One semantic unit, deliberately: TalkBack should read the step as one sentence
    // rather than the bare number on its own, which means nothing out of context.
    Row(
        modifier = Modifier
            .padding(top = 14.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        // A 22 dp filled circle; the 1 dp top nudge lines it up with the first line of the title.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(22.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
            Text(
                text = stringResource(body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Copies the link and, when the copy succeeded, flips to a check for [COPIED_MILLIS] so
 * the tap visibly did something. The label is a polite live region, so TalkBack announces
 * the change.
 */
@Composable
private fun DesktopLinkCopyButton(
    placement: DesktopLink.Placement,
    locale: Locale,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Held with remember, so it starts as false again whenever the button re-enters the
    // composition.
    var copied by remember { mutableStateOf(false) }

    // Restarts whenever [copied] changes and is cancelled when the button leaves the composition.
    LaunchedEffect(copied) {
        // The effect is keyed on copied. Setting copied to false restarts it, and this branch then
        // does nothing. A second tap while copied is already true changes nothing, so the effect
        // does not restart and the timer runs from the first tap. For example, taps at 0 s and at
        // 1.5 s bring the label back at 2 s, not at 3.5 s.
        if (copied) {
            delay(COPIED_MILLIS)
            copied = false
        }
    }

    // copied is set only when copy reports success; on failure the button keeps its normal label
    // and icon.
    OutlinedButton(
        onClick = {
            if (DesktopLinkSharing.copy(context, placement, locale)) copied = true
        },
        modifier = modifier,
    ) {
        // The icon has no description because the text beside it carries the same meaning for
        // TalkBack.
        Icon(
            imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(
                if (copied) R.string.desktop_copied else R.string.desktop_copy,
            ),
            // A live region, not a focus move: focus stays on the button.
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/**
 * A short upsell line with a button that shares the desktop link.
 */
@Composable
fun DesktopLinkLine(
    placement: DesktopLink.Placement,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    val context = LocalContext.current
    val locale = appLocale()
    // The text takes weight(1f), so the button keeps its full size and a long line wraps beside
    // it.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.desktop_purchase_line),
            style = textStyle,
            modifier = Modifier.weight(1f),
        )
        // Shares with the same placement and locale as the full dialog's send button.
        TextButton(
            onClick = { DesktopLinkSharing.share(context, placement, locale) },
            content = `ComposableSingletons$DesktopLinkViewsKt`.desktopSendShortLabel,
        )
    }
}

/**
 * A dismissable banner with the [DesktopLinkLine], shown while [DesktopUnlockedNote] says
 * it is visible.
 */
@Composable
fun DesktopUnlockedBanner() {
    // The early return emits nothing at all, so a hidden banner also leaves no 8 dp gap at the
    // top.
    if (!DesktopUnlockedNote.isVisible(AccountStore.activeId != null)) return
    // The primary colour is read once and used for both the 10% background tint and the icon tint.
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = primary.copy(alpha = 0.10f),
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Laptop,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = primary,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) fills the space between the icon and the close button. The UNLOCKED
            // placement and the smaller text style set the banner apart from other uses of the
            // line.
            DesktopLinkLine(
                placement = DesktopLink.Placement.UNLOCKED,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodySmall,
            )
            // The banner keeps no state of its own. Dismissing goes through DesktopUnlockedNote,
            // which is also what decides visibility above.
            IconButton(onClick = { DesktopUnlockedNote.dismiss() }, content = `ComposableSingletons$DesktopLinkViewsKt`.unlockedNoteCloseIcon)
        }
    }
}
