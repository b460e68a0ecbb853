/*
 * Stands in for io.legere.pdfiumandroid.api.Meta, the document information of the Android PDF
 * engine (native pdfium, not served here), filled from PDFBox. Only the fields the app reads.
 */
package io.legere.pdfiumandroid.api

/** The document's information entries; empty where the document has none. */
class Meta(
    val title: String,
    val subject: String,
    val keywords: String,
    val creator: String,
    val producer: String,
)
