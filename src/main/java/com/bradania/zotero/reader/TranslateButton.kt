/*
 * Renders a bar button, labelled by default, that translates the reader's selection, or renders
 * nothing when no passage is copyable.
 */
package com.bradania.zotero.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

@Composable
fun TranslateButton(
    controller: ReaderController,
    style: BarStyle = BarStyle.LABELLED,
) {
    if (controller.copyablePassage == null) return
    // Keyed on the controller, the click lambda stays the same instance across recompositions
    // until the controller changes.
    val translate = remember(controller) { { controller.translateSelection() } }
    BarActionButton(
        icon = Icons.Outlined.Translate,
        label = stringResource(R.string.reading_translation_toggle),
        style = style,
        onClick = translate,
    )
}
