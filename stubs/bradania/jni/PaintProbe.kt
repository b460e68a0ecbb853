// Stands in for the native core `bradania_jni`'s probe of what a pdfium page paints
// (pdf/PdfiumProbe.paintedRects): the page behind a handle of the pdfium replacement
// (stubs/io/legere/pdfiumandroid) is walked with Apache PDFBox.
package bradania.jni

import io.legere.pdfiumandroid.core.unlocked.PdfPageU
import java.awt.geom.GeneralPath
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.font.PDType3Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.util.Matrix
import org.apache.pdfbox.util.Vector

/** The rectangles a page's images and filled or stroked paths cover, as PaintOps reads them. */
internal object PaintProbe {
    /**
     * Five floats a mark, in content order: left, bottom, right, top in page space, and 1 where the
     * clip in force leaves nothing of it to see (else 0). Null for a handle no open page holds.
     */
    fun paintedRects(pagePtr: Long): FloatArray? {
        val page = PdfPageU.pdfBoxPage(pagePtr) ?: return null
        return Wire.refusing { Marks(page).read() }
    }

    /** Reads one page's marks. */
    private class Marks(page: PDPage) : PDFGraphicsStreamEngine(page) {
        private val marks = ArrayList<Float>()
        private val path = GeneralPath()
        /** The winding rule of a clip (`W`, `W*`) that the path's painting operator sets; -1 for none. */
        private var clipRule = -1

        fun read(): FloatArray {
            processPage(page)
            return marks.toFloatArray()
        }

        /** One mark over [box], hidden when the clip's bounds don't reach it. */
        private fun mark(box: Rectangle2D) {
            val clip = graphicsState.currentClippingPaths.map { it.bounds2D }.reduceOrNull { a, b -> a.createIntersection(b) }
            val shown = clip == null || (clip.width >= 0 && clip.height >= 0 &&
                box.minX <= clip.maxX && box.maxX >= clip.minX && box.minY <= clip.maxY && box.maxY >= clip.minY)
            marks += listOf(box.minX, box.minY, box.maxX, box.maxY).map { it.toFloat() }
            marks += if (shown) 0f else 1f
        }

        /** Marks the path painted (grown by half the line width when [stroked]), then ends it. */
        private fun paint(stroked: Boolean) {
            // A painting operator with no path before it paints nothing.
            if (path.currentPoint != null) {
                val box = path.bounds2D
                if (stroked) {
                    val half = transformWidth(graphicsState.lineWidth) / 2.0
                    box.setFrame(box.x - half, box.y - half, box.width + 2 * half, box.height + 2 * half)
                }
                mark(box)
            }
            endPath()
        }

        override fun appendRectangle(p0: Point2D, p1: Point2D, p2: Point2D, p3: Point2D) {
            path.moveTo(p0.x, p0.y)
            path.lineTo(p1.x, p1.y)
            path.lineTo(p2.x, p2.y)
            path.lineTo(p3.x, p3.y)
            path.closePath()
        }

        override fun moveTo(x: Float, y: Float) = path.moveTo(x, y)
        override fun lineTo(x: Float, y: Float) = path.lineTo(x, y)
        override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) = path.curveTo(x1, y1, x2, y2, x3, y3)
        override fun getCurrentPoint(): Point2D? = path.currentPoint
        override fun closePath() = path.closePath()
        override fun clip(windingRule: Int) {
            clipRule = windingRule
        }

        /** Ends the path, first narrowing the clip by it where `W` asked so. */
        override fun endPath() {
            if (clipRule != -1) {
                path.windingRule = clipRule
                graphicsState.intersectClippingPath(path)
                clipRule = -1
            }
            path.reset()
        }

        override fun strokePath() = paint(stroked = true)
        override fun fillPath(windingRule: Int) = paint(stroked = false)
        override fun fillAndStrokePath(windingRule: Int) = paint(stroked = true)
        override fun shadingFill(shadingName: COSName?) = Unit

        /** An image covers the image space's unit square under the current transform. */
        override fun drawImage(pdImage: PDImage?) {
            val ctm = graphicsState.currentTransformationMatrix
            val corners = listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f).map { (u, v) -> ctm.transformPoint(u, v) }
            val left = corners.minOf { it.x }.toDouble()
            val bottom = corners.minOf { it.y }.toDouble()
            mark(Rectangle2D.Double(left, bottom, corners.maxOf { it.x } - left, corners.maxOf { it.y } - bottom))
        }

        // A Type 3 glyph is text, which pdfium counts apart from the page's paths and images.
        override fun showType3Glyph(textRenderingMatrix: Matrix, font: PDType3Font, code: Int, displacement: Vector) = Unit
    }
}
