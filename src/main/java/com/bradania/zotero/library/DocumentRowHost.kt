package com.bradania.zotero.library

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File

/**
 * One document row in the library list. The first visible row is wrapped in the
 * row-menu hint anchor; every other row is shown as is.
 */
private class DocumentRowHost(
    private val doc: ZoteroClient.RemoteDocument,
    private val model: LibraryModel,
    private val onOpenPdfRight: ((descriptor: ParcelFileDescriptor, file: File, sync: ZoteroSyncContext, meta: PaperMeta) -> Unit)?,
    private val onOpenPdf: (descriptor: ParcelFileDescriptor, file: File, sync: ZoteroSyncContext, annotationModeIndex: Int, meta: PaperMeta) -> Unit,
    private val relocateFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    // When true, the right-side opener is not offered.
    private val compactWindow: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The same row content feeds both branches below, so only the hint wrapper differs between
        // them.
        val row = @Composable {
            LibraryDocumentRow(
                doc = doc,
                model = model,
                onOpenRight = run {
                    // Offered only while papers are open and the window isn't compact.
                    val gate = onOpenPdfRight?.takeIf {
                        // Read on every composition, so the right-side opener appears or
                        // disappears as papers open and close.
                        OpenDocumentsSession.papers.isNotEmpty() && !compactWindow
                    }
                    // Keyed on the gated callback so a new opener is built when it changes; null
                    // hides the action.
                    if (gate == null) null else remember(model, doc, gate) { openRightPdfAction(model, doc, gate) }
                },
                onOpen = remember(model, doc, onOpenPdf) {
                    openPdfAction(model, doc, onOpenPdf)
                },
                onOpenOther = remember(model, onOpenPdf, doc) {
                    relocatePdfAction(model, onOpenPdf, doc)
                },
                onLocate = remember(model, doc, onOpenPdf, relocateFile) {
                    { pdf: ZoteroClient.RemoteDocument ->
                        model.transfer.beginRelocate(pdf) {
                            // A document without its own group id falls back to the model's group.
                            model.transfer.open(
                                pdf, pdf.groupId ?: model.groupId,
                                pdfOpenCallback(onOpenPdf, doc), it,
                            )
                        }
                        // The relocate is begun before the picker launches; the picker only offers
                        // PDF files.
                        relocateFile.launch(arrayOf("application/pdf"))
                    }
                },
            )
        }
        // Only the row matching the first visible document's id gets the hint; an empty list
        // yields null here.
        if (doc.id == model.visibleDocuments.firstOrNull()?.id) {
            HintAnchor(HintId.LIBRARY_ROW_MENU) { row() }
        } else {
            row()
        }
    }
}

/** The list row of [doc], as [DocumentListItem] shows it behind its swipe actions. */
@Composable
internal fun documentSwipeContent(
    doc: ZoteroClient.RemoteDocument,
    model: LibraryModel,
    onOpenPdfRight: ((ParcelFileDescriptor, File, ZoteroSyncContext, PaperMeta) -> Unit)?,
    onOpenPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit,
    relocateFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    compactWindow: Boolean,
) = DocumentRowHost(doc, model, onOpenPdfRight, onOpenPdf, relocateFile, compactWindow)()

/** The annotation mode a library open asks for: the reader's own default. */
private const val DEFAULT_ANNOTATION_MODE = 0

/** Hands a fetched paper of [doc] to [onOpenPdf], with the paper's metadata. */
private fun pdfOpenCallback(
    onOpenPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit,
    doc: ZoteroClient.RemoteDocument,
): (ParcelFileDescriptor, File, ZoteroSyncContext) -> Unit = { descriptor, file, sync ->
    onOpenPdf(descriptor, file, sync, DEFAULT_ANNOTATION_MODE, PaperMeta(doc))
}

/** A tap on the row: while selecting, it marks or unmarks the paper; otherwise it fetches and opens it. */
private fun openPdfAction(
    model: LibraryModel,
    doc: ZoteroClient.RemoteDocument,
    onOpenPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit,
): () -> Unit = {
    if (model.selectionMode) model.toggleSelected(doc) else model.transfer.open(doc, pdfOpenCallback(onOpenPdf, doc))
}

/** The menu's "open in the right pane": fetch the paper and hand it to [onOpenPdfRight]. */
private fun openRightPdfAction(
    model: LibraryModel,
    doc: ZoteroClient.RemoteDocument,
    onOpenPdfRight: (ParcelFileDescriptor, File, ZoteroSyncContext, PaperMeta) -> Unit,
): () -> Unit = {
    model.transfer.open(doc) { descriptor, file, sync -> onOpenPdfRight(descriptor, file, sync, PaperMeta(doc)) }
}

/** Opens another of the paper's PDFs, picked from the row's choice menu, under the paper's metadata. */
private fun relocatePdfAction(
    model: LibraryModel,
    onOpenPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit,
    doc: ZoteroClient.RemoteDocument,
): (ZoteroClient.RemoteDocument) -> Unit = { other -> model.transfer.open(other, pdfOpenCallback(onOpenPdf, doc)) }
