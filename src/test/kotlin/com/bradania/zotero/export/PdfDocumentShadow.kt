/*
 * Implements PdfDocument's page, finish, write and close methods under Robolectric. startPage
 * gives each page a canvas over a new ARGB bitmap. finishPage moves that bitmap from the open-page
 * map to the ordered finished list. writeTo turns each finished bitmap into a full-page lossless
 * image in a PDFBox document. Pages started but never finished are not written.
 */
package com.bradania.zotero.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no native side for [PdfDocument]: this shadow draws each page on a bitmap and
 * writes the pages as a PDF of images with PDFBox, so a test can read back what was exported.
 */
@Implements(PdfDocument::class)
class PdfDocumentShadow {
    /**
     * Finished pages in the order they were finished, which is the order writeTo emits them.
     */
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    /**
     * Pages started but not yet finished, keyed by the Page object handed to the caller.
     */
    private val canvases = HashMap<PdfDocument.Page, Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        // Page's constructor is not public, so reflection opens it. Whatever the caller draws on
        // the page's canvas lands in the bitmap.
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java).apply { isAccessible = true }
        val page = constructor.newInstance(Canvas(bitmap), info) as PdfDocument.Page
        canvases[page] = info to bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // Finishing an unknown or already finished page does nothing, because remove returns null.
        canvases.remove(page)?.let(pages::add)
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for ((info, bitmap) in pages) {
                // The PDF page takes the PageInfo size in points, one bitmap pixel per point; for
                // example, a 612×792 page gets a 612×792-pixel image.
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(page)
                // getPixels fills ARGB ints row by row with a stride of width, the same layout
                // setRGB reads for TYPE_INT_ARGB, so pixels copy unchanged.
                val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                val buffered = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
                buffered.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                val image = LosslessFactory.createFromImage(doc, buffered)
                // The image is stretched from the origin over the whole media box.
                PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {
        // Drops the finished pages, so a later writeTo has nothing to emit.
        pages.clear()
    }
}
