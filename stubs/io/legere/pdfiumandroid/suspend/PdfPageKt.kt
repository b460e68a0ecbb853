/*
 * Stands in for io.legere.pdfiumandroid.suspend.PdfPageKt, a page of the Android PDF engine
 * (native pdfium, not served here): sizes, boxes and rotation, page/device mapping, links, its
 * text page, and rendering into an android.graphics.Bitmap, handed on to Apache PDFBox. PDFBox
 * renders to a java.awt BufferedImage (headless), whose pixels are copied into the Bitmap.
 * Each open page holds a handle (PdfPageU) through which the native probes read what it paints.
 * Only the members the app calls.
 */
package io.legere.pdfiumandroid.suspend

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import io.legere.pdfiumandroid.core.unlocked.PdfDocumentU
import io.legere.pdfiumandroid.core.unlocked.PdfPageU
import java.awt.Color
import java.awt.image.BufferedImage
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination

/** One open page. Page space is PDF user space, y growing upward. */
class PdfPageKt internal constructor(
    private val document: PdfDocumentKt,
    private val index: Int,
    private val dispatcher: CoroutineDispatcher,
) : AutoCloseable {

    private val page = document.pdf.getPage(index)
    private val crop: PDRectangle = page.cropBox

    /**
     * The page's handle for the app's native probes, which pdf/PdfiumPointers reads through the
     * engine's internal accessor name; good until [close]. PDFBox documents have no handle.
     */
    @get:JvmName("getPage\$pdfiumandroid")
    internal val unlocked = PdfPageU(PdfDocumentU(0L), PdfPageU.handOut(page))

    /** A link box: where it points inside the document, or its web address. */
    class Link(val bounds: RectF, val destPageIdx: Int?, val destY: Float?, val uri: String?)

    /** The page's own rotation in quarter turns clockwise, 0 to 3. */
    suspend fun getPageRotation(): Int = ((page.rotation / 90) % 4 + 4) % 4

    /** The visible part of the page (its crop box), top above bottom. */
    suspend fun getPageBoundingBox(): RectF = rectF(crop)

    suspend fun getPageMediaBox(): RectF = rectF(page.mediaBox)

    /** Width and height as shown, after the page's rotation, in whole points. */
    suspend fun getPageWidthPoint(): Int = (if (turned()) crop.height else crop.width).toInt()

    suspend fun getPageHeightPoint(): Int = (if (turned()) crop.width else crop.height).toInt()

    suspend fun mapPageCoordsToDevice(
        startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, pageX: Double, pageY: Double,
    ): Point {
        val (x, y) = toDevice(startX, startY, sizeX, sizeY, rotate, pageX, pageY)
        return Point(x.roundToInt(), y.roundToInt())
    }

    suspend fun mapRectToDevice(startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, coords: RectF): Rect {
        val (x1, y1) = toDevice(startX, startY, sizeX, sizeY, rotate, coords.left.toDouble(), coords.top.toDouble())
        val (x2, y2) = toDevice(startX, startY, sizeX, sizeY, rotate, coords.right.toDouble(), coords.bottom.toDouble())
        return Rect(
            minOf(x1, x2).roundToInt(), minOf(y1, y2).roundToInt(),
            maxOf(x1, x2).roundToInt(), maxOf(y1, y2).roundToInt(),
        )
    }

    suspend fun mapDeviceCoordsToPage(
        startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, deviceX: Int, deviceY: Int,
    ): PointF {
        val du = (deviceX - startX).toDouble() / sizeX
        val dv = (deviceY - startY).toDouble() / sizeY
        // The inverse of toDevice's turn.
        val (u, v) = when (turns(rotate)) {
            1 -> dv to 1 - du
            2 -> 1 - du to 1 - dv
            3 -> 1 - dv to du
            else -> du to dv
        }
        return PointF((crop.lowerLeftX + u * crop.width).toFloat(), (crop.upperRightY - v * crop.height).toFloat())
    }

    /**
     * Draws the page over [bitmap], scaled to [drawSizeX] x [drawSizeY] with its top-left corner at
     * ([startX], [startY]). With [renderAnnot], annotations that carry their own appearance are
     * drawn too.
     */
    suspend fun renderPageBitmap(
        bitmap: Bitmap, startX: Int, startY: Int, drawSizeX: Int, drawSizeY: Int, renderAnnot: Boolean = false,
    ) = withContext(dispatcher) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        val graphics = image.createGraphics()
        try {
            // PDFBox clears the page area with the background before drawing.
            graphics.background = Color.WHITE
            graphics.translate(startX, startY)
            val renderer = document.renderer
            renderer.setAnnotationsFilter { renderAnnot && it.appearance != null }
            val shownWidth = if (turned()) crop.height else crop.width
            val shownHeight = if (turned()) crop.width else crop.height
            renderer.renderPageToGraphics(index, graphics, drawSizeX / shownWidth, drawSizeY / shownHeight)
        } finally {
            graphics.dispose()
        }
        image.getRGB(0, 0, width, height, pixels, 0, width)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /** The page's link annotations, with internal destinations resolved to page indices. */
    suspend fun getPageLinks(): List<Link> = withContext(dispatcher) {
        page.annotations.filterIsInstance<PDAnnotationLink>().map { link ->
            val action = link.action
            val destination = link.destination ?: (action as? PDActionGoTo)?.destination
            val target = pageDestination(destination)
            val top = when (target) {
                is PDPageXYZDestination -> target.top
                is PDPageFitWidthDestination -> target.top
                else -> -1
            }
            Link(
                bounds = rectF(link.rectangle),
                destPageIdx = target?.retrievePageNumber()?.takeIf { it >= 0 },
                // A destination without a top edge leaves the landing height open.
                destY = top.takeIf { it >= 0 }?.toFloat(),
                uri = (action as? PDActionURI)?.uri,
            )
        }
    }

    suspend fun openTextPage(): PdfTextPageKt = withContext(dispatcher) { PdfTextPageKt(document.text(index)) }

    override fun close() = PdfPageU.release(unlocked.pagePtr)

    private fun pageDestination(destination: PDDestination?): PDPageDestination? = when (destination) {
        is PDPageDestination -> destination
        is PDNamedDestination -> document.pdf.documentCatalog.findNamedDestinationPage(destination)
        else -> null
    }

    private fun turns(rotate: Int) = ((page.rotation / 90 + rotate) % 4 + 4) % 4

    private fun turned() = turns(0) % 2 == 1

    /**
     * A page point as a device point: its place in the crop box measured from the top-left, turned
     * clockwise by the page's rotation plus [rotate].
     */
    private fun toDevice(
        startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, x: Double, y: Double,
    ): Pair<Double, Double> {
        val u = (x - crop.lowerLeftX) / crop.width
        val v = (crop.upperRightY - y) / crop.height
        val (du, dv) = when (turns(rotate)) {
            1 -> 1 - v to u
            2 -> 1 - u to 1 - v
            3 -> v to 1 - u
            else -> u to v
        }
        return startX + du * sizeX to startY + dv * sizeY
    }

    private fun rectF(box: PDRectangle) = RectF(box.lowerLeftX, box.upperRightY, box.upperRightX, box.lowerLeftY)
}
