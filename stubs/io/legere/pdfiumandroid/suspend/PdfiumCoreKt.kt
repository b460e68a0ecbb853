/*
 * Stands in for io.legere.pdfiumandroid.suspend.PdfiumCoreKt, the entry point of the Android PDF
 * engine (native pdfium, not served here): opens a document from a file descriptor with Apache
 * PDFBox. Only the members the app calls.
 */
package io.legere.pdfiumandroid.suspend

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader

/** Opens documents; all their work runs on [dispatcher]. */
class PdfiumCoreKt(private val dispatcher: CoroutineDispatcher) {

    init {
        // PDFBox renders through java.awt, which runs here without a display.
        System.setProperty("java.awt.headless", "true")
    }

    /** Reads the whole file behind [fd] from its start; the caller keeps owning [fd]. */
    suspend fun newDocument(fd: ParcelFileDescriptor): PdfDocumentKt = withContext(dispatcher) {
        // Closing this stream would close the caller's descriptor, so it is left open.
        val input = FileInputStream(fd.fileDescriptor)
        input.channel.position(0)
        PdfDocumentKt(Loader.loadPDF(input.readBytes()), dispatcher)
    }
}
