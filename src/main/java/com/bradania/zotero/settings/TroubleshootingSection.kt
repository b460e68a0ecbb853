package com.bradania.zotero.settings

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.diagnostics.DiagnosticSendModel
import com.bradania.zotero.diagnostics.DiagnosticsBundle
import com.bradania.zotero.diagnostics.androidDiagnosticSender
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.ocr.OcrStore
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.util.shareFiles
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The support + offline-data group: bundle export, the latest layout fingerprint, one
 * row per on-device derived store with per-row clear, and the search index rebuild.
 */
@Composable
internal fun TroubleshootingSection(client: ZoteroClient) {
    val context = LocalContext.current
    // The locale Compose actually applied (LocalConfiguration's locales[0]), handed to
    // the diagnostic sender.
    val locale = LocalConfiguration.current.locales[0]
    val scope = rememberCoroutineScope()

    // What the derived stores and the search index weigh: computed on first show, after
    // each clear and after a rebuild, and always set together.
    val index = remember { LibraryTextIndex(context.applicationContext) }
    var sizes by remember { mutableStateOf<List<Long>?>(null) }
    var indexStats by remember { mutableStateOf<Pair<Int, Long>?>(null) }
    // Non-null = a rebuild is running; its payload is the (processed, total) to show.
    var indexProgress by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    suspend fun refresh() {
        // Both measurements come from one IO pass and are assigned together, so the rows never mix
        // old and new figures.
        val (bytes, stats) = withContext(Dispatchers.IO) {
            derivedStores.map { it.sizeBytes(context) } to (index.indexedPaperCount() to index.sizeBytes())
        }
        sizes = bytes
        indexStats = stats
    }
    LaunchedEffect(Unit) { refresh() }

    // The send flow: confirm, build, send. A failed export's reason is held here and
    // shown in the row.
    var building by remember { mutableStateOf(false) }
    var sendFailure by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf<DiagnosticSendModel?>(null) }

    /** Builds the diagnostics bundle file. */
    suspend fun buildBundle(): File = DiagnosticsBundle(
        context.applicationContext,
        client,
    ).build()

    /** Build the bundle and open the share sheet; on failure, record and show the exception's class name. */
    fun exportFile() {
        // Disables the send row so a second bundle can't be built while this one is running.
        building = true
        sendFailure = null
        scope.launch {
            runCatching { buildBundle() }
                .onSuccess { shareFiles(context, listOf(it), "application/zip") }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // The exception's class name, never its message.
                    val name = e.javaClass.simpleName
                    DiagnosticLog.recordFailure("diagnostics", "bundle failed", name)
                    sendFailure = name
                }
            building = false
        }
    }

    val buildingNow = building
    val failureNow = sendFailure
    ActionRow(
        stringResource(R.string.diagnostics_send),
        failureNow?.let { stringResource(R.string.settings_diagnostics_failed, it) }
            ?: stringResource(R.string.settings_diagnostics_detail),
        stringResource(R.string.diagnostics_send_action),
        enabled = !buildingNow,
    ) {
        // Drops the last failure so the row shows its normal detail while the dialog is open.
        sendFailure = null
        Analytics.supportOpened(Analytics.SupportFrom.SETTINGS)
        // The sender and bundle are passed as lambdas, so the model decides when to create them;
        // the locale is the one current at this tap.
        sending = DiagnosticSendModel(scope, { androidDiagnosticSender(locale) }, { buildBundle() })
    }
    sending?.let { model ->
        DiagnosticSendDialog(
            model = model,
            onExport = { sending = null; exportFile() },
            onClose = { sending = null },
        )
    }
    LayoutFingerprintRow()
    // Position i matches sizes because both lists come from derivedStores in the same order;
    // getOrNull covers sizes still being null.
    derivedStores.forEachIndexed { i, store ->
        val bytes = sizes?.getOrNull(i)
        // Clear stays disabled until a size is known and while the store is empty.
        ActionRow(
            stringResource(store.title),
            stringResource(store.detail, bytes?.formatBytes() ?: "…"),
            stringResource(R.string.settings_clear),
            enabled = bytes != null && bytes > 0L,
        ) {
            scope.launch {
                withContext(Dispatchers.IO) { store.clear(context) }
                // Re-measuring after the clear shows the new size and disables the row once it
                // reaches zero.
                refresh()
            }
        }
    }
    // The search index isn't a derived store: its row carries Rebuild where the others
    // carry Clear.
    ActionRow(
        stringResource(R.string.settings_search_index),
        indexProgress?.let { (done, total) -> stringResource(R.string.xsearch_indexing_n, done, total) }
            ?: indexStats?.let { (papers, chars) ->
                stringResource(R.string.settings_search_index_stats, papers, chars.formatBytes())
            } ?: "…",
        stringResource(R.string.settings_search_index_rebuild),
        enabled = indexProgress == null,
    ) {
        // Set before launching so the row disables on this tap and a second tap can't start a
        // parallel rebuild.
        indexProgress = 0 to 0
        scope.launch {
            // Any rebuild failure is recorded rather than thrown so the refresh and the reset below
            // still run; if indexProgress stayed non-null, Rebuild would stay disabled.
            runCatching {
                index.rebuild { processed, total -> indexProgress = processed to total }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // The exception's class name, never its message.
                DiagnosticLog.recordFailure("search", "index rebuild failed", e.javaClass.simpleName)
            }
            refresh()
            // Cleared only after refresh, so the row goes from progress straight to the new stats
            // instead of briefly showing the old ones.
            indexProgress = null
        }
    }
    // What a diagnostics bundle contains, shown below the rows.
    Text(
        stringResource(R.string.diagnostics_send_contents),
        modifier = Modifier.padding(top = 14.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Uses the default locale, so the decimal separator may be a comma. For example, 1572864 gives
 * "1.5 MB" and 1023 gives "1023 B".
 */
internal fun Long.formatBytes(): String = when {
    this >= 1024L * 1024L -> {
        val mb = this / (1024.0 * 1024.0)
        String.format("%.1f MB", mb)
    }
    // Integer division truncates, so 2047 gives "1 KB".
    this >= 1024L -> String.format("%d KB", this / 1024L)
    else -> "$this B"
}

/** The on-device derived stores, one row each in Settings. */
private val derivedStores = listOf(
    DerivedStore(
        title = R.string.settings_structure_cache,
        detail = R.string.settings_structure_cache_detail,
        sizeBytes = { ReadingAstCache.sizeBytes(it.cacheDir) },
        clear = { ReadingAstCache.clear(it.cacheDir) },
    ),
    DerivedStore(
        title = R.string.settings_ocr_cache,
        detail = R.string.settings_ocr_cache_detail,
        sizeBytes = { OcrStore.forActiveAccount(it).totalSize() },
        clear = { OcrStore.forActiveAccount(it).removeAll() },
    ),
)

/** One on-device derived store: its row's [title] and [detail] (taking the size), how to weigh it and to clear it. */
private class DerivedStore(
    @StringRes val title: Int,
    @StringRes val detail: Int,
    val sizeBytes: (Context) -> Long,
    val clear: (Context) -> Unit,
)
