package com.bradania.zotero.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptPreview
import com.bradania.zotero.manuscript.ManuscriptColumn
import com.bradania.zotero.manuscript.ManuscriptSheet
import com.bradania.zotero.themes.NewThemeDialog
import com.bradania.zotero.themes.ThemeHost
import com.bradania.zotero.themes.ThemeSheet

/** Content of the manuscript panel inside the reorderable split. */
@Composable
private fun ColumnScope.ManuscriptPanel(
    preview: ManuscriptPreview,
    width: Dp,
    manuscript: ReaderManuscript,
    modifier: Modifier,
) {
    // Callbacks are remembered per manuscript, so they keep the same identity across
    // recompositions and change only when a different manuscript object is passed.
    ManuscriptColumn(
        preview,
        width,
        onPickAnother = remember(manuscript) { { manuscript.pickManuscript() } },
        onClose = remember(manuscript) { { manuscript.closeColumn() } },
        modifier = modifier,
    )
}

/**
 * Sheet and unsupported-file alert are checked independently, so both can be shown at once.
 */
@Composable
private fun ManuscriptOverlays(manuscript: ReaderManuscript) {
    if (manuscript.sheetShown) {
        // With no preview, nothing is drawn even though sheetShown stays true.
        manuscript.preview?.let { preview ->
            ManuscriptSheet(
                preview = preview,
                onPickAnother = remember(manuscript) {
                    {
                        // Hide the sheet before starting the pick, so it is already closed when
                        // picking begins.
                        manuscript.sheetShown = false
                        manuscript.pickManuscript()
                    }
                },
                onDismiss = remember(manuscript) { { manuscript.sheetShown = false } },
                // No room for a column → nothing to put the choice beside.
                onShowBeside = if (manuscript.columnFits) remember(manuscript) { { manuscript.showBeside() } } else null,
            )
        }
    }
    // Alert naming the file that was picked but cannot be opened.
    manuscript.unsupportedName?.let { name ->
        AlertDialog(
            onDismissRequest = remember(manuscript) { { manuscript.unsupportedName = null } },
            text = { Text(stringResource(R.string.manuscript_unsupported, name)) },
            confirmButton = {
                TextButton(onClick = remember(manuscript) { { manuscript.unsupportedName = null } }) {
                    dismissLabel()
                }
            },
        )
    }
}

@Composable
private fun ThemeOverlays(themes: ReaderThemes) {
    if (themes.sheetShown) {
        ThemeSheet(themeHost = themes.themeHost, onDismiss = remember(themes) { { themes.sheetShown = false } })
    }
    // Not tied to sheetShown: the dialog may appear with or without the theme sheet.
    if (themes.newThemeDialog) {
        NewThemeDialog(
            onCreate = remember(themes) { { name -> themes.createTheme(name) } },
            onDismiss = remember(themes) { { themes.dismissNewTheme() } },
        )
    }
}
