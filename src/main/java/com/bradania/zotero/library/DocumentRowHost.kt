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
    private val relocateFile: ManagedActivityResultLauncher<Array<String>, Uri>,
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

                onOpenPdfRight = run {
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
                onOpenPdf = remember(model, doc, onOpenPdf) {
                    openPdfAction(model, doc, onOpenPdf)
                },
                onRelocatePdf = remember(model, onOpenPdf, doc) {
                    relocatePdfAction(model, onOpenPdf, doc)
                },
                onRelocatePdfTo = remember(model, doc, onOpenPdf, relocateFile) {
                    { pdf: ZoteroClient.RemoteDocument ->
                        model.transfer.beginRelocate(pdf) {
                            // A document without its own group id falls back to the model's group.
                            model.transfer.open(
                                doc, doc.groupId ?: model.groupId,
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
