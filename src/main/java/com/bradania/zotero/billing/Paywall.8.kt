package com.bradania.zotero.billing

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.similar.ThemeSuggestions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun FeatureSection() {
    Text(
        stringResource(R.string.purchase_feature_header),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    // Rows that need a library account are only listed for editions that have one.
    val hasLibraryAccount = BradaniaEdition.current.hasLibraryAccount
    if (hasLibraryAccount) {
        FeatureRow(Icons.Outlined.Sync, stringResource(R.string.purchase_feature_sync), included = true)
    }
    FeatureRow(
        Icons.Outlined.CloudDownload,
        editionStringResource(R.string.purchase_feature_download),
        included = true,
    )
    if (hasLibraryAccount) {
        FeatureRow(Icons.Outlined.UploadFile, stringResource(R.string.purchase_feature_add_pdf), included = true)
    }
    FeatureRow(Icons.AutoMirrored.Outlined.MenuBook, stringResource(R.string.purchase_feature_reading_mode), included = true)
    FeatureRow(Icons.Outlined.VerticalSplit, stringResource(R.string.purchase_feature_dual_pane), included = true)
    FeatureRow(Icons.Outlined.TableChart, stringResource(R.string.purchase_feature_extract), included = true)
    FeatureRow(Icons.Outlined.ViewInAr, stringResource(R.string.purchase_feature_structures), included = true)
    FeatureRow(Icons.Outlined.FindInPage, stringResource(R.string.similar_find), included = true)
    FeatureRow(
        Icons.Outlined.Language,
        stringResource(R.string.purchase_feature_translation),
        included = true,
    )
    // The AI row depends on whether on-device AI is offered; if not, passage support is
    // checked in the background and the row may switch to the passages variant.
    val context = LocalContext.current
    val aiProvisioned = AndroidOnDeviceAI.isOffered(context)
    // Starts as false, so the first frames choose the AI row as if passages were unavailable. The
    // row can appear or change once the background check returns.
    val aiPassagesProvisioned by
        produceState(false, aiProvisioned) {
            // Runs only when on-device AI is not offered; otherwise the value stays at its initial
            // false. The check runs on the IO dispatcher to keep it off the main thread, and
            // restarts whenever aiProvisioned changes.
            if (!aiProvisioned) value = withContext(Dispatchers.IO) { passagesAvailable(context) }
        }
    // Both flags go through unchanged; which variant, if any, to show is decided by
    // ThemeSuggestions.purchaseRow.
    when (ThemeSuggestions.purchaseRow(aiProvisioned, aiPassagesProvisioned)) {
        ThemeSuggestions.AIRow.ALL ->
            FeatureRow(
                Icons.Outlined.AutoAwesome,
                stringResource(R.string.purchase_feature_ai),
                included = true,
            )
        ThemeSuggestions.AIRow.PASSAGES ->
            FeatureRow(
                Icons.Outlined.AutoAwesome,
                stringResource(R.string.purchase_feature_ai_related),
                included = true,
            )
        // A null choice draws no AI row at all, so the rows after it simply move up.
        null -> {}
    }
    if (hasLibraryAccount) {
        FeatureRow(Icons.Outlined.FolderOpen, stringResource(R.string.purchase_feature_watch_folder), included = true)
    }
    FeatureRow(Icons.Outlined.Draw, stringResource(R.string.purchase_feature_annotate), included = true)
    if (hasLibraryAccount) {
        FeatureRow(Icons.AutoMirrored.Outlined.Send, stringResource(R.string.purchase_feature_send_notes), included = true)
    }
    FeatureRow(Icons.Outlined.Lightbulb, stringResource(R.string.purchase_feature_surfaces), included = true)
    // Every row from here on passes included = false, so the list shows all included rows before
    // any excluded one.
    FeatureRow(
        Icons.Outlined.Description,
        editionStringResource(R.string.purchase_feature_read_downloaded),
        included = false,
    )
    FeatureRow(Icons.Outlined.Layers, stringResource(R.string.purchase_feature_reopen), included = false)
    FeatureRow(Icons.Outlined.Share, stringResource(R.string.purchase_feature_export), included = false)
    FeatureRow(
        Icons.Outlined.Download,
        stringResource(R.string.purchase_feature_archive_import),
        included = false,
    )
    FeatureRow(Icons.Outlined.ManageSearch, stringResource(R.string.purchase_feature_search), included = false)
    FeatureRow(Icons.Outlined.PhotoLibrary, stringResource(R.string.purchase_feature_figure_panel), included = false)
    FeatureRow(Icons.Outlined.FormatQuote, stringResource(R.string.purchase_feature_cite), included = false)
    FeatureRow(Icons.Outlined.Science, stringResource(R.string.purchase_feature_sample), included = false)
    // The footer always comes after the last feature row, whichever gated rows were drawn.
    Footnote(stringResource(R.string.purchase_feature_footer))
}
