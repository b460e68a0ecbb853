// Stands in for the native core `bradania_jni`: its own PDF reading (open, page count, glyphs
// with boxes and fonts, glyph runs, artifacts, font names, embedded structure, line assembly),
// handed on to Apache PDFBox.
package bradania.jni

import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.hypot
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.apache.pdfbox.util.Matrix
import org.apache.pdfbox.util.Vector
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open documents by handle, and what the core reads off a page: every drawn glyph (origin and
 * baseline in user space, advance, size, font, code and traits), ruling lines, pictures and
 * artifact runs, and the page's lines assembled from its glyphs.
 */
internal object PdfCore {
    /** Glyph traits, as CorePageGlyphs reads them. */
    const val INVISIBLE = 0x1
    const val IN_FORM = 0x2
    const val CLIPPED_AWAY = 0x4
    const val BLANK = 0x8
    const val CLIP_ONLY = 0x40
    const val ARTIFACT = 0x80

    /** Glyphs read per page before the page counts as truncated. */
    private const val MAX_GLYPHS = 200_000

    /** Handles for open documents and line records, from one counter so they never collide. */
    val handles = AtomicLong(0)
    private val open = ConcurrentHashMap<Long, Doc>()

    class Glyph(
        val x: Double, val y: Double, val dx: Double, val dy: Double, val advance: Double, val size: Double,
        val font: Int, val code: Long, val traits: Int,
    )

    class Font(val name: String, val above: Double, val below: Double, val fixedPitch: Boolean)

    class Artifact(val kind: String, val subtype: String?, val start: Int, var end: Int)

    /** One page as read. */
    class Page(
        val glyphs: List<Glyph>, val fonts: List<Font>, val rules: List<DoubleArray>, val pictures: List<DoubleArray>,
        val artifacts: List<Artifact>, val truncated: Boolean,
    )

    class Doc(val pdf: PDDocument) {
        val pages = HashMap<Int, Page>()
    }

    /** Keeps [pdf] open under a fresh handle. */
    private fun register(pdf: PDDocument): Long {
        val handle = handles.incrementAndGet()
        open[handle] = Doc(pdf)
        return handle
    }

    /** Opens a PDF from its bytes; 0 when PDFBox refuses it. */
    fun openBytes(bytes: ByteArray): Long = try { register(Loader.loadPDF(bytes)) } catch (e: Exception) { 0L }

    /** Opens a PDF by path; 0 when it can't be read. */
    fun openPath(path: ByteArray): Long = try { register(Loader.loadPDF(File(String(path, Charsets.UTF_8)))) } catch (e: Exception) { 0L }

    /** A descriptor the host opened, read through the process's descriptor table. */
    fun openFd(fd: Int): Long = if (fd < 0) 0L else openPath("/proc/self/fd/$fd".toByteArray())

    /** Closes the document [handle]. */
    fun close(handle: Long) {
        open.remove(handle)?.let { doc -> synchronized(doc) { doc.pdf.close() } }
    }

    /** The page count; -1 for an unknown handle. */
    fun pageCount(handle: Long): Int = open[handle]?.let { doc -> synchronized(doc) { doc.pdf.numberOfPages } } ?: -1

    /** [block] over the open document [handle]'s page [page] as read; null for an unknown handle or page. */
    fun <T> withPage(handle: Long, page: Int, block: (Page) -> T): T? {
        val doc = open[handle] ?: return null
        return synchronized(doc) {
            if (page < 0 || page >= doc.pdf.numberOfPages) return null
            val read = doc.pages.getOrPut(page) { PageReader(doc.pdf.getPage(page)).read() }
            Wire.refusing { block(read) }
        }
    }

    /** Reads one page's glyphs, rules, pictures and artifact runs. */
    private class PageReader(page: PDPage) : PDFGraphicsStreamEngine(page) {
        val glyphs = ArrayList<Glyph>()
        val fonts = ArrayList<Font>()
        val fontIndex = HashMap<PDFont, Int>()
        val rules = ArrayList<DoubleArray>()
        val pictures = ArrayList<DoubleArray>()
        val artifacts = ArrayList<Artifact>()
        /** Open marked content: an artifact's kind and subtype, or null for other content. */
        val marked = ArrayList<Pair<String, String?>?>()
        var forms = 0
        var truncated = false
        val path = ArrayList<DoubleArray>()
        var current = Point2D.Double()
        var subpathStart = Point2D.Double()
        var clipKey: Any? = null
        var clipBounds: Rectangle2D? = null

        /** Reads the page. */
        fun read(): Page {
            processPage(page)
            return Page(glyphs, fonts, rules, pictures, artifacts, truncated)
        }

        override fun showForm(form: PDFormXObject) {
            forms++
            try { super.showForm(form) } finally { forms-- }
        }

        override fun beginMarkedContentSequence(tag: COSName?, properties: COSDictionary?) {
            marked += if (tag?.name == "Artifact") {
                val type = properties?.getNameAsString(COSName.TYPE)?.lowercase()
                val subtype = properties?.getNameAsString(COSName.SUBTYPE)
                (if (subtype == "Watermark") "watermark" else type ?: "other") to subtype?.lowercase()
            } else marked.lastOrNull()
        }

        override fun endMarkedContentSequence() {
            if (marked.isNotEmpty()) marked.removeAt(marked.size - 1)
        }

        /** The index of [font] in the page's font list, adding it when new. */
        private fun fontOf(font: PDFont): Int = fontIndex.getOrPut(font) {
            val descriptor = font.fontDescriptor
            val above = descriptor?.ascent?.takeIf { it > 0 }?.div(1000.0) ?: 0.75
            val below = descriptor?.descent?.takeIf { it < 0 }?.let { -it / 1000.0 } ?: 0.25
            val read = Font(withoutSubsetTag(font.name ?: ""), above, below, descriptor?.isFixedPitch == true)
            // Resources often hold one face under several names: it is listed once.
            fonts.indexOfFirst { it.name == read.name && it.above == read.above && it.below == read.below && it.fixedPitch == read.fixedPitch }
                .takeIf { it >= 0 } ?: (fonts.size.also { fonts += read })
        }

        /** The bounds of the clip in force, cached while the clip is the same. */
        private fun clip(): Rectangle2D? {
            val paths = graphicsState.currentClippingPaths
            if (paths !== clipKey) {
                clipKey = paths
                clipBounds = paths.map { it.bounds2D }.reduceOrNull { a, b -> a.createIntersection(b) }
            }
            return clipBounds
        }

        /** One drawn glyph: its place, run, size, font, code and traits. */
        override fun showGlyph(m: Matrix, font: PDFont, code: Int, displacement: Vector) {
            if (glyphs.size >= MAX_GLYPHS) { truncated = true; return }
            val xAxis = hypot(m.scaleX.toDouble(), m.shearY.toDouble())
            val size = hypot(m.shearX.toDouble(), m.scaleY.toDouble())
            val dx = if (xAxis > 0) m.scaleX / xAxis else 1.0
            val dy = if (xAxis > 0) m.shearY / xAxis else 0.0
            val x = m.translateX.toDouble()
            val y = m.translateY.toDouble()
            val unicode = runCatching { font.toUnicode(code) }.getOrNull()
            val point = unicode?.takeIf { it.isNotEmpty() }?.codePointAt(0) ?: code
            var traits = 0
            when (graphicsState.textState.renderingMode) {
                RenderingMode.NEITHER -> traits = traits or INVISIBLE
                RenderingMode.NEITHER_CLIP -> traits = traits or INVISIBLE or CLIP_ONLY
                else -> Unit
            }
            if (unicode.isNullOrEmpty() || unicode.isBlank()) traits = traits or BLANK
            if (forms > 0) traits = traits or IN_FORM
            clip()?.let { if (!it.contains(x, y) && !it.intersects(x - 0.5, y - 0.5, 1.0, 1.0)) traits = traits or CLIPPED_AWAY }
            val artifact = marked.lastOrNull()
            val index = glyphs.size
            if (artifact != null) {
                traits = traits or ARTIFACT
                val last = artifacts.lastOrNull()
                if (last != null && last.end == index && last.kind == artifact.first && last.subtype == artifact.second) last.end = index + 1
                else artifacts += Artifact(artifact.first, artifact.second, index, index + 1)
            }
            glyphs += Glyph(x, y, dx, dy, displacement.x * xAxis, size, fontOf(font), point.toLong(), traits)
        }

        override fun appendRectangle(p0: Point2D, p1: Point2D, p2: Point2D, p3: Point2D) {
            val xs = listOf(p0.x, p1.x, p2.x, p3.x)
            val ys = listOf(p0.y, p1.y, p2.y, p3.y)
            path += doubleArrayOf(xs.min(), ys.min(), xs.max(), ys.max(), 1.0)
            current = Point2D.Double(p0.x, p0.y)
        }

        override fun moveTo(x: Float, y: Float) {
            current = Point2D.Double(x.toDouble(), y.toDouble())
            subpathStart = current
        }

        override fun lineTo(x: Float, y: Float) {
            path += doubleArrayOf(current.x, current.y, x.toDouble(), y.toDouble(), 0.0)
            current = Point2D.Double(x.toDouble(), y.toDouble())
        }

        override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
            current = Point2D.Double(x3.toDouble(), y3.toDouble())
        }

        override fun getCurrentPoint(): Point2D = current
        override fun closePath() = lineTo(subpathStart.x.toFloat(), subpathStart.y.toFloat())
        override fun endPath() = path.clear()
        override fun clip(windingRule: Int) = Unit
        override fun shadingFill(shadingName: COSName?) = Unit

        /** Straight strokes and thin filled bars that run level or upright are ruling lines. */
        private fun takeRules(stroked: Boolean) {
            for (part in path) {
                val box = doubleArrayOf(minOf(part[0], part[2]), minOf(part[1], part[3]), maxOf(part[0], part[2]), maxOf(part[1], part[3]))
                val w = box[2] - box[0]
                val h = box[3] - box[1]
                val isRect = part[4] == 1.0
                val rule = if (isRect) (minOf(w, h) <= 3.0 && maxOf(w, h) >= 5.0) || (stroked && maxOf(w, h) >= 5.0)
                else stroked && maxOf(w, h) >= 5.0 && minOf(w, h) <= 0.5
                if (rule) rules += box
            }
            path.clear()
        }

        override fun strokePath() = takeRules(stroked = true)
        override fun fillPath(windingRule: Int) = takeRules(stroked = false)
        override fun fillAndStrokePath(windingRule: Int) = takeRules(stroked = true)

        /** A picture: the image space's unit square under the current transform. */
        override fun drawImage(pdImage: PDImage?) {
            val ctm = graphicsState.currentTransformationMatrix
            val corners = listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f).map { (u, v) -> ctm.transformPoint(u, v) }
            pictures += doubleArrayOf(corners.minOf { it.x }.toDouble(), corners.minOf { it.y }.toDouble(),
                corners.maxOf { it.x }.toDouble(), corners.maxOf { it.y }.toDouble())
        }
    }

    /** A font name without an embedded subset's tag (six capitals and a '+'). */
    fun withoutSubsetTag(name: String): String =
        if (name.length > 7 && name[6] == '+' && name.take(6).all { it in 'A'..'Z' }) name.substring(7) else name

    /** The page's glyph buffer "RPG1": header, 9 reals a glyph, rules, pictures, font sizes, fixed-pitch bytes, names. */
    fun pageGlyphs(handle: Long, page: Int): ByteArray? = withPage(handle, page) { read ->
        val names = read.fonts.map { it.name.toByteArray(Charsets.UTF_8) }
        val size = 32 + 8 * (read.glyphs.size * 9 + (read.rules.size + read.pictures.size) * 4 + 2 * read.fonts.size) +
            read.fonts.size + names.sumOf { 4 + it.size }
        val out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31475052).putInt(page).putInt(if (read.truncated) 1 else 0).putInt(read.glyphs.size).putInt(9)
            .putInt(read.fonts.size).putInt(read.rules.size).putInt(read.pictures.size)
        for (g in read.glyphs) for (v in doubleArrayOf(g.x, g.y, g.dx, g.dy, g.advance, g.size, g.font.toDouble(), g.code.toDouble(), g.traits.toDouble())) out.putDouble(v)
        for (box in read.rules + read.pictures) for (v in box.take(4)) out.putDouble(v)
        for (font in read.fonts) out.putDouble(font.above).putDouble(font.below)
        for (font in read.fonts) out.put((if (font.fixedPitch) 1 else 0).toByte())
        for (name in names) out.putInt(name.size).put(name)
        out.array()
    }

    /** The page's artifact runs: `[{kind, subtype?, start, end}]`. */
    fun pageArtifacts(handle: Long, page: Int): ByteArray? = withPage(handle, page) { read ->
        val out = JSONArray()
        for (a in read.artifacts) {
            val item = JSONObject().put("kind", a.kind).put("start", a.start).put("end", a.end)
            a.subtype?.let { item.put("subtype", it) }
            out.put(item)
        }
        Wire.bytes(out)
    }

    /** Whether a glyph draws ink on the page. */
    fun drawn(g: Glyph) = g.traits and (INVISIBLE or CLIP_ONLY or CLIPPED_AWAY) == 0

    /** A glyph's box corners' bounds: along its baseline by its advance, across by its font's ascent and descent. */
    fun box(g: Glyph, font: Font?): DoubleArray {
        val above = (font?.above ?: 0.75) * g.size
        val below = (font?.below ?: 0.25) * g.size
        val nx = -g.dy
        val ny = g.dx
        val xs = doubleArrayOf(g.x - nx * below, g.x + nx * above, g.x + g.dx * g.advance - nx * below, g.x + g.dx * g.advance + nx * above)
        val ys = doubleArrayOf(g.y - ny * below, g.y + ny * above, g.y + g.dy * g.advance - ny * below, g.y + g.dy * g.advance + ny * above)
        return doubleArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
    }

    /**
     * The page's glyphs under the rects (`[[x0, y0, x1, y1]]`, any corner order) as runs of
     * consecutive indices, with the page's glyph count and a digest of its glyphs: `{v, count, digest, runs}`.
     * With no rects the whole page is one run.
     */
    fun glyphRuns(handle: Long, page: Int, rectsJson: ByteArray): ByteArray? = withPage(handle, page) { read ->
        val rects = Wire.array(rectsJson).let { a -> (0 until a.length()).map { i -> a.getJSONArray(i).let { r -> DoubleArray(4) { r.getDouble(it) } } } }
        val picked = read.glyphs.indices.filter { i ->
            val g = read.glyphs[i]
            if (rects.isEmpty()) return@filter true
            if (!drawn(g) || g.traits and BLANK != 0) return@filter false
            val b = box(g, read.fonts.getOrNull(g.font))
            val cx = (b[0] + b[2]) / 2
            val cy = (b[1] + b[3]) / 2
            rects.any { r -> cx >= minOf(r[0], r[2]) && cx <= maxOf(r[0], r[2]) && cy >= minOf(r[1], r[3]) && cy <= maxOf(r[1], r[3]) }
        }
        val runs = JSONArray()
        var start = -1
        var end = -1
        for (i in picked) {
            if (i == end) { end++; continue }
            if (start >= 0) runs.put(JSONArray().put(start).put(end))
            start = i; end = i + 1
        }
        if (start >= 0) runs.put(JSONArray().put(start).put(end))
        val digest = Wire.sha1(read.glyphs.joinToString(";") { "${it.code},${Math.round(it.x * 10)},${Math.round(it.y * 10)}" })
        Wire.bytes(JSONObject().put("v", 1).put("count", read.glyphs.size).put("digest", digest).put("runs", runs))
    }

    /** The distinct font names on the first [maxPages] pages, at most [maxNames] of them. */
    fun fontNames(handle: Long, maxPages: Int, maxNames: Int): ByteArray? {
        val doc = open[handle] ?: return null
        return synchronized(doc) {
            Wire.refusing {
                val names = LinkedHashSet<String>()
                for (index in 0 until minOf(maxPages, doc.pdf.numberOfPages)) {
                    val resources = doc.pdf.getPage(index).resources ?: continue
                    for (name in resources.fontNames) {
                        if (names.size >= maxNames) break
                        resources.getFont(name)?.name?.let { names += withoutSubsetTag(it) }
                    }
                }
                Wire.bytes(JSONArray(names.toList()))
            }
        }
    }

    /** Named destinations' numbering, for names as LaTeX's hyperref writes them (`section.2.1`, `cite.key`). */
    private val ANCHOR = Regex("^(chapter|section|subsection|subsubsection|appendix|cite|equation|figure|table)\\.(.+)$")

    /** The numbering a destination name gives, when it has one. */
    private fun anchor(name: String?): JSONObject? {
        val match = ANCHOR.find(name ?: return null) ?: return null
        val (kind, number) = match.destructured
        val out = JSONObject().put("kind", kind).put("number", number)
        when (kind) {
            "chapter" -> out.put("depth", 0)
            "section" -> out.put("depth", 1)
            "subsection" -> out.put("depth", 2)
            "subsubsection" -> out.put("depth", 3)
        }
        return out
    }

    /** A page destination as `{page, top?, left?}`. */
    private fun destination(doc: PDDocument, dest: PDPageDestination): JSONObject {
        val page = dest.retrievePageNumber().takeIf { it >= 0 } ?: dest.page?.let { doc.pages.indexOf(it) } ?: -1
        val out = JSONObject().put("page", page)
        when (dest) {
            is PDPageXYZDestination -> { dest.top.takeIf { it != -1 }?.let { out.put("top", it) }; dest.left.takeIf { it != -1 }?.let { out.put("left", it) } }
            is PDPageFitWidthDestination -> dest.top.takeIf { it != -1 }?.let { out.put("top", it) }
            is PDPageFitRectangleDestination -> { out.put("top", dest.top); out.put("left", dest.left) }
        }
        return out
    }

    /**
     * The document's named destinations and link annotations (on the first [pageCount] pages, all
     * for a negative count), with its producer, creator, marked flag and whether it has an outline.
     */
    fun embeddedStructure(handle: Long, pageCount: Int): ByteArray? {
        val doc = open[handle] ?: return null
        return synchronized(doc) {
            Wire.refusing {
                val pdf = doc.pdf
                val catalog = pdf.documentCatalog
                val named = LinkedHashMap<String, PDPageDestination>()
                fun walk(node: PDNameTreeNode<PDPageDestination>) {
                    node.names?.forEach { (name, dest) -> named.putIfAbsent(name, dest) }
                    node.kids?.forEach(::walk)
                }
                catalog.names?.dests?.let(::walk)
                catalog.dests?.let { dests ->
                    for (key in dests.cosObject.keySet()) (dests.getDestination(key.name) as? PDPageDestination)?.let { named.putIfAbsent(key.name, it) }
                }
                val destinations = JSONArray()
                for ((name, dest) in named) {
                    val item = JSONObject().put("name", name).put("destination", destination(pdf, dest))
                    anchor(name)?.let { item.put("anchor", it) }
                    destinations.put(item)
                }
                val links = JSONArray()
                val pages = if (pageCount < 0) pdf.numberOfPages else minOf(pageCount, pdf.numberOfPages)
                for (index in 0 until pages) for (annotation in pdf.getPage(index).annotations) {
                    val link = annotation as? PDAnnotationLink ?: continue
                    val rect = link.rectangle ?: continue
                    val item = JSONObject().put("page", index)
                        .put("rect", JSONArray().put(rect.lowerLeftX.toDouble()).put(rect.lowerLeftY.toDouble()).put(rect.width.toDouble()).put(rect.height.toDouble()))
                    val action = link.action
                    val target: PDDestination? = link.destination ?: (action as? PDActionGoTo)?.destination
                    if (action is PDActionURI) item.put("uri", true)
                    when (target) {
                        is PDNamedDestination -> {
                            val name = target.namedDestination
                            item.put("name", name)
                            (named[name] ?: catalog.findNamedDestinationPage(target))?.let { item.put("destination", destination(pdf, it)) }
                            anchor(name)?.let { item.put("anchor", it) }
                        }
                        is PDPageDestination -> item.put("destination", destination(pdf, target))
                        else -> Unit
                    }
                    links.put(item)
                }
                val info = pdf.documentInformation
                val out = JSONObject().put("marked", catalog.markInfo?.isMarked == true)
                    .put("outlines", catalog.documentOutline?.firstChild != null)
                    .put("destinations", destinations).put("links", links)
                info?.producer?.let { out.put("producer", it) }
                info?.creator?.let { out.put("creator", it) }
                Wire.bytes(out)
            }
        }
    }

    /** The direction a glyph runs: 0 right, 1 up, 2 left, 3 down. */
    private fun direction(g: Glyph): Int = when {
        g.dx >= 0.7 -> 0
        g.dy >= 0.7 -> 1
        g.dx <= -0.7 -> 2
        else -> 3
    }

    /** A glyph's place along its line (u) and across it (v, the baseline), in its direction's frame. */
    private fun along(g: Glyph, direction: Int) = when (direction) { 0 -> g.x; 1 -> g.y; 2 -> -g.x; else -> -g.y }
    private fun across(g: Glyph, direction: Int) = when (direction) { 0 -> g.y; 1 -> -g.x; 2 -> -g.y; else -> g.x }

    private class Line(val direction: Int, val baseline: Double, val size: Double) {
        val members = ArrayList<Int>()
    }

    /**
     * The page's lines "RLA1": drawn glyphs gathered by direction and baseline (smaller glyphs
     * riding just above or below a line join it as scripts), ordered along the line and split
     * where a gap opens wider than a line's size and a half. Each line lists its glyphs with its
     * direction, flags, baseline, size and box; lines run from the top of the page down.
     */
    fun assemble(handle: Long, page: Int): ByteArray? = withPage(handle, page) { read ->
        val glyphs = read.glyphs
        val order = glyphs.indices.filter { drawn(glyphs[it]) && glyphs[it].size > 0 }.sortedByDescending { glyphs[it].size }
        val rows = ArrayList<Line>()
        for (i in order) {
            val g = glyphs[i]
            val d = direction(g)
            val v = across(g, d)
            val u = along(g, d)
            val home = rows.firstOrNull { line ->
                line.direction == d && (abs(line.baseline - v) <= 0.25 * line.size ||
                    (g.size < 0.85 * line.size && v - line.baseline in -0.45 * line.size..0.65 * line.size &&
                        line.members.any { abs(along(glyphs[it], d) - u) <= 2 * line.size }))
            }
            if (home == null) rows += Line(d, v, g.size).also { it.members += i } else home.members += i
        }
        val lines = ArrayList<Line>()
        for (row in rows) {
            val sorted = row.members.sortedBy { along(glyphs[it], row.direction) }
            var piece = Line(row.direction, row.baseline, row.size)
            var reach = Double.NEGATIVE_INFINITY
            for (i in sorted) {
                val u = along(glyphs[i], row.direction)
                if (piece.members.isNotEmpty() && u - reach > 1.5 * row.size) {
                    lines += piece
                    piece = Line(row.direction, row.baseline, row.size)
                }
                piece.members += i
                reach = maxOf(reach, u + glyphs[i].advance)
            }
            if (piece.members.isNotEmpty()) lines += piece
        }
        // Blank glyphs carry no ink: a line of them alone is no line.
        lines.removeAll { line -> line.members.all { glyphs[it].traits and BLANK != 0 } }
        val boxes = lines.map { line ->
            val b = line.members.map { box(glyphs[it], read.fonts.getOrNull(glyphs[it].font)) }
            doubleArrayOf(b.minOf { it[0] }, b.minOf { it[1] }, b.maxOf { it[2] }, b.maxOf { it[3] })
        }
        val sizes = lines.map { it.size }.sorted()
        val median = sizes.getOrNull(sizes.size / 2) ?: 0.0
        val ordered = lines.indices.sortedWith(compareByDescending<Int> { boxes[it][3] }.thenBy { boxes[it][0] })
        val entries = lines.sumOf { it.members.size }
        val out = ByteBuffer.allocate(24 + 64 * lines.size + 4 * entries).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x31414C52).putInt(page).putInt(if (read.truncated) 1 else 0).putInt(lines.size).putInt(entries).putInt(64)
        var first = 0
        for (index in ordered) {
            val line = lines[index]
            // Glyphs riding off the line's baseline are its scripts.
            var flags = if (line.members.any { abs(across(glyphs[it], line.direction) - line.baseline) > 0.1 * line.size }) 0b10 else 0
            // A lone large letter opening a paragraph is a drop capital.
            if (line.members.size == 1 && line.size >= 2.5 * median && Character.isLetter(glyphs[line.members[0]].code.toInt())) flags = flags or 0b1000
            val baseline = when (line.direction) { 0 -> line.baseline; 1 -> -line.baseline; 2 -> -line.baseline; else -> line.baseline }
            out.putInt(first).putInt(line.members.size).putInt(line.direction).putInt(flags)
            out.putDouble(baseline).putDouble(line.size)
            for (v in boxes[index]) out.putDouble(v)
            first += line.members.size
        }
        for (index in ordered) for (glyph in lines[index].members) out.putInt(glyph)
        out.array()
    }
}
