package com.bradania.zotero.search

import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.library.CollectionRow
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Everything the Library-wide ask has to know about the rest of the Library:
 * which papers, collections, and scopes exist.
 */
internal class CrossPaperLibrary(
    /** The Zotero Library's key. */
    val zoteroKey: String,
    val collections: List<CollectionRow>,
    /** The scope a paper's annotations sit under. */
    val scopeOf: (documentId: String) -> AnnotationScope,
    /** The id our store keys a paper's annotations by, for a Zotero key. */
    val documentIdOf: (zoteroKey: String) -> String,
    /** Every highlight and note, straight from the Library. */
    val zoteroRows: suspend () -> List<ZoteroAnnotationRow>,
    /**
     * Pull new annotations from the Library, then return whether anything
     * new arrived.
     */
    val refreshFromZotero: (suspend () -> Boolean)?,
    /** Whether our own store already holds any highlights for a paper. */
    val hasLocalAnnotations: (documentId: String) -> Boolean,
    /** The Zotero metadata of a paper. */
    val paperOf: (documentId: String) -> ZoteroClient.RemoteDocument?,
    /** Open the Library on a quotation. */
    val openZotero: (ZoteroAnnotationRow) -> Unit,
    val catalog: () -> List<SyncCatalog.Entry> = { emptyList() },
    val openNote: (NoteSource, prompt: String) -> Unit = { _, _ -> },
)
