package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics

/**
 * A "structure" shortcut rendered as a bar action, for reader toolbars. Shown only when
 * [StructureOpen.offersSelection] accepts the selection [text]; a tap opens the structures for that
 * text through [rememberStructureOpener]. [onPressed] runs after a tap.
 */
@Composable
fun StructureButton(
    controller: ReaderController,
    text: String?,
    style: BarStyle = BarStyle.LABELLED,
    onPressed: () -> Unit = {},
) {
    // Returning here also skips creating the opener, and the tap's text!! relies on any text that
    // passes this check being non-null.
    if (!StructureOpen.offersSelection(text)) return
    val opener = rememberStructureOpener(controller)
    BarActionButton(
        icon = Icons.Outlined.ViewInAr,
        label = stringResource(R.string.reader_structures_open),
        style = style,
    ) {
        opener.openSelection(text!!, Analytics.Via.MENU)
        onPressed()
    }
}

/** A composition-scoped "open structures" actor for the current selection text; see [StructureOpen]. */
@Composable
fun rememberStructureOpener(controller: ReaderController): StructureOpener {
    val context = LocalContext.current
    val notFound = stringResource(R.string.reader_structures_not_found)
    // Keyed on the resolved not-found string too, so a configuration change rebuilds the opener
    // with current text; stringResource cannot be called inside remember's block.
    return remember(controller, context, notFound) {
        StructureOpener(controller, context, notFound)
    }
}
