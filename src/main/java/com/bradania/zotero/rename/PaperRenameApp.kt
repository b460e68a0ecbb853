/*
 * Builds the paper-rename machinery from app preferences and stored state. Diagnostics counters
 * live in a private SharedPreferences file, and log lines go to both logcat and DiagnosticLog. The
 * rename service's resolver draws on the active account's cached library catalog and, if enabled,
 * a network lookup; callers may override each of these, otherwise AppPrefs decides. Failures in
 * catalog loading or metadata resolution are swallowed, falling back to an empty catalog or a
 * filename-derived title.
 */
package com.bradania.zotero.rename

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

object PaperRenameApp {
    private const val TAG = "BradaniaRename"
    private const val COUNTERS_PREFS = "rename_diagnostics"

    fun diagnostics(context: Context): PaperRenameDiagnostics {
        val prefs = context.applicationContext.getSharedPreferences(COUNTERS_PREFS, Context.MODE_PRIVATE)
        val counters = object : PaperRenameDiagnostics.Counters {
            override fun get(key: String): Int = prefs.getInt(key, 0)

            override fun add(key: String, delta: Int) {
                // A missing key reads as 0, so adding 2 to an unseen key stores 2, and adding 2 to
                // a stored 3 stores 5.
                prefs.edit { putInt(key, prefs.getInt(key, 0) + delta) }
            }

            override fun remove(key: String) {
                prefs.edit { remove(key) }
            }
        }

        // Logcat gets the full message, while DiagnosticLog gets it with any leading "[rename] "
        // prefix removed.
        return PaperRenameDiagnostics(
            counters = counters,
            log = { message ->
            Log.i(TAG, message)
            DiagnosticLog.record("rename", message.removePrefix("[rename] "))
            },
        )
    }

    suspend fun service(
        context: Context,
        catalog: List<PaperCatalogEntry>? = null,
        allowsNetworkLookup: Boolean? = null,
        lookup: PaperMetadataLookup? = null,
    ): PaperRenameService {
        // An explicit argument wins over the preference, including an explicit false.
        val useNetworkLookup = allowsNetworkLookup ?: AppPrefs.renameNetworkLookup
        val template = PaperFilenameTemplate(AppPrefs.renameTemplateOrDefault)
        // When network lookup is off, any passed lookup is ignored; when on and none is passed, a
        // new RemotePaperLookup is used.
        val resolver = PaperMetadataResolver(
            catalog = catalog ?: loadedCatalog(context),
            lookup = if (useNetworkLookup) lookup ?: RemotePaperLookup() else null,
        )
        return PaperRenameService(
            template = template,
            resolver = resolver,
            asciiOnly = AppPrefs.renameAsciiOnly,
            report = diagnostics(context).asReport(),
        )
    }

    suspend fun loadedCatalog(context: Context): List<PaperCatalogEntry> {
        // No active account, or any exception while loading, yields an empty catalog rather than
        // an error.
        val accountId = AccountStore.activeId ?: return emptyList()
        val snapshot = runCatching {
            LibraryCatalogStore(context.applicationContext, accountId).load("")
        }.getOrNull() ?: return emptyList()
        return snapshot.documents.map { document -> catalogEntry(document) }
    }

    fun catalogEntry(document: ZoteroClient.RemoteDocument): PaperCatalogEntry =
        PaperCatalogEntry(
            title = document.title,
            // Fall back to the "; "-joined author string when no structured names exist.
            authors = document.authorNames.ifEmpty {
                // For example "Smith, J; ; Doe, A" splits into three parts, and the blank middle
                // one is dropped.
                document.authors.split("; ").filter { it.isNotBlank() }
            },
            year = document.year,
            doi = document.doi,
            arxiv = document.arxiv,
        )

    suspend fun pdfAddMetadata(
        context: Context,
        file: File,
        filename: String,
    ): ZoteroClient.PdfAddMetadata {
        val snapshot = PdfiumPaperReader.read(file)
        val filenameTitle = ZoteroClient.titleFromFilename(filename)
        val identifiers = PaperIdentifierExtractor.identifiers(snapshot, filename)
        // Without identifiers, neither the catalog nor the network is consulted.
        if (identifiers.isEmpty) return ZoteroClient.PdfAddMetadata(title = filenameTitle)

        val resolver = PaperMetadataResolver(
            catalog = loadedCatalog(context),
            lookup = if (AppPrefs.renameNetworkLookup) RemotePaperLookup() else null,
        )
        // A thrown resolution counts as no match, so the title falls back to the filename title,
        // the DOI falls back to the extracted one, and the author list is empty; arXiv always
        // comes from the extracted identifiers.
        val resolution = runCatching { resolver.resolve(identifiers) }.getOrNull()
        val metadata = resolution?.metadata
        return ZoteroClient.PdfAddMetadata(
            title = metadata?.title ?: filenameTitle,
            authorNames = metadata?.authors.orEmpty(),
            year = metadata?.year,
            doi = metadata?.doi ?: identifiers.doi,
            arxiv = identifiers.arxiv,
            source = resolution?.source?.rawValue,
        )
    }

}
