package com.bradania.zotero.core

import android.os.ParcelFileDescriptor

/**
 * Opens a document from a file descriptor; see [CorePdf] for the other
 * ways to open one.
 */
fun CorePdf.open(descriptor: ParcelFileDescriptor): CorePdfDocument? {
    // The descriptor's fd is passed straight through, and a non-positive handle gives null.
    if (!CoreEntryPoints.present) return null
    val h = BradaniaCore.pdfOpenFd(descriptor.fd)
    return if (h <= 0) null else CorePdfDocument(h)
}
