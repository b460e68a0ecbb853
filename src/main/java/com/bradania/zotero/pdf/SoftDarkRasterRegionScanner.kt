/*
 * Finds rectangles of interest in a rendered page raster: connected patches of bright, saturated
 * colour, and tall bands of dark ink inside detected text columns. detect makes one pass over the
 * ARGB pixels and fills two counters, chromatic hits per block and dark pixels per pixel row and
 * block column. colorRegions and artworkRegions then read these counters. Every pixel rectangle
 * becomes page coordinates through Geometry. Sizes given in points are multiplied by scale to get
 * pixels.
 */
package com.bradania.zotero.pdf

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object SoftDarkRasterRegionScanner {
    const val MIN_GUTTER_POINTS = 8f

    private const val BLOCK_POINTS = 4f
    private const val BLOCK_HIT_PERCENT = 20
    private const val ARTWORK_RUN_MULTIPLE = 3
    private const val MIN_COLOR_BLOCKS = 6
    private const val MIN_ARTWORK_POINTS = 24f
    private const val MIN_SATURATION_PERCENT = 22
    private const val MIN_CHROMA = 36
    private const val MIN_BRIGHTNESS = 190
    private const val REGION_PAD_POINTS = 2f
    private const val MIN_COLOR_RUN_POINTS = 3f
    private const val GUTTER_INK_PERCENT = 3
    private const val MIN_COLUMN_POINTS = 40f
    private const val INK_LUMINANCE = 170
    private const val MIN_RUNS_FOR_MEDIAN = 8

    /**
     * Converts pixel edges to page coordinates by dividing by scale, in pixels per point, and then
     * adding the origin; e.g. scale 2 and originX 10 turn pixel 40 into x 30.
     */
    private class Geometry(
        val scale: Float,
        val originX: Float,
        val originY: Float,
    ) {
        fun box(
            pixelLeft: Float,
            pixelRight: Float,
            pixelTop: Float,
            pixelBottom: Float,
        ) = SoftDarkBox(
            minX = pixelLeft / scale + originX,
            minY = pixelTop / scale + originY,
            maxX = pixelRight / scale + originX,
            maxY = pixelBottom / scale + originY,
        )
    }

    /**
     * Returns an empty list for a non-positive size or scale, or a pixel array shorter than width
     * times height. Colour boxes come first in the result, followed by the merged artwork boxes.
     */
    fun detect(
        pixels: IntArray,
        pixelWidth: Int,
        pixelHeight: Int,
        scale: Float,
        originX: Float = 0f,
        originY: Float = 0f,
    ): List<SoftDarkBox> {
        if (pixelWidth <= 0 || pixelHeight <= 0 || scale <= 0f ||
            pixels.size < pixelWidth * pixelHeight
        ) {
            return emptyList()
        }
        // A block is 4 points of pixels but never under 4 pixels, so scale 2 gives 8-pixel blocks.
        val block = max(4, (BLOCK_POINTS * scale).roundToInt())
        // Ceiling division keeps a partial last block, e.g. width 100 with block 8 gives 13
        // columns.
        val cols = (pixelWidth + block - 1) / block
        val rows = (pixelHeight + block - 1) / block
        if (cols <= 0 || rows <= 0) return emptyList()
        val fillHits = IntArray(cols * rows)
        // One counter per pixel row and block column keeps full vertical resolution for the row
        // scan while grouping pixels horizontally.
        val inkByRow = IntArray(cols * pixelHeight)
        // A chromatic run must span 3 points, and at least 2 pixels, before its pixels count as
        // hits, so isolated coloured pixels are ignored.
        val minRun = max(2, (MIN_COLOR_RUN_POINTS * scale).roundToInt())
        // Row-major pass over the ARGB array, unpacking the channels directly.
        for (y in 0 until pixelHeight) {
            val blockRow = y / block
            val fillBase = blockRow * cols
            val inkBase = y * cols
            val rowBase = y * pixelWidth
            var runStart = -1
            for (x in 0 until pixelWidth) {
                val argb = pixels[rowBase + x]
                val r = (argb ushr 16) and 0xFF
                val g = (argb ushr 8) and 0xFF
                val b = argb and 0xFF
                val maxC = maxOf(r, g, b)
                val minC = minOf(r, g, b)
                val chroma = maxC - minC
                // Needs a bright brightest channel, enough channel spread and saturation of at
                // least 22%. E.g. (230, 200, 120) has max 230 and chroma 110, and 11000 ≥ 5060, so
                // it is chromatic.
                val chromatic = maxC >= MIN_BRIGHTNESS && chroma >= MIN_CHROMA &&
                    chroma * 100 >= maxC * MIN_SATURATION_PERCENT
                if (chromatic) {
                    if (runStart < 0) runStart = x
                } else if (runStart >= 0) {
                    // When a run closes at a non-chromatic pixel, each of its pixels adds one hit
                    // to the block it falls in.
                    if (x - runStart >= minRun) {
                        for (xb in runStart until x) fillHits[fillBase + xb / block]++
                    }
                    runStart = -1
                }
                // The integer weights add up to 256, so the shift gives a 0–255 luminance; white
                // stays 255, and anything below 170 counts as ink.
                val luminance = (r * 54 + g * 183 + b * 19) shr 8
                if (luminance < INK_LUMINANCE) inkByRow[inkBase + x / block]++
            }
            // Flushes a run that reaches the right edge, since no non-chromatic pixel closed it.
            if (runStart >= 0 && pixelWidth - runStart >= minRun) {
                for (xb in runStart until pixelWidth) fillHits[fillBase + xb / block]++
            }
        }
        val geometry = Geometry(scale, originX, originY)
        val result = ArrayList<SoftDarkBox>()
        // Colour regions are kept unmerged; only artwork regions pass through merged.
        result.addAll(
            colorRegions(
                fillHits = fillHits,
                cols = cols,
                rows = rows,
                block = block,
                pixelWidth = pixelWidth,
                pixelHeight = pixelHeight,
                geometry = geometry,
            ),
        )
        result.addAll(
            merged(
                artworkRegions(
                    inkByRow = inkByRow,
                    cols = cols,
                    block = block,
                    pixelWidth = pixelWidth,
                    pixelHeight = pixelHeight,
                    geometry = geometry,
                ),
            ),
        )
        return result
    }

    // Repeatedly fuses the first pair of boxes that overlap or nearly touch
    // (8 points horizontally, 1 point vertically), restarting the scan after each fusion.
    internal fun merged(regions: List<SoftDarkBox>): List<SoftDarkBox> {
        // Zero or one box comes back as the same list.
        if (regions.size <= 1) return regions
        val boxes = regions.toMutableList()
        var merged = true
        // Each fusion removes one box, so the loop ends after at most size − 1 fusions. Restarting
        // is needed because removeAt shifts indices and the grown box may now reach earlier boxes.
        while (merged) {
            merged = false
            search@ for (i in 0 until boxes.size) {
                for (j in i + 1 until boxes.size) {
                    if (boxes[i].inset(-8f, -1f).intersects(boxes[j])) {
                        boxes[i] = boxes[i].union(boxes[j])
                        boxes.removeAt(j)
                        merged = true
                        break@search
                    }
                }
            }
        }
        return boxes
    }

    private fun colorRegions(
        fillHits: IntArray,
        cols: Int,
        rows: Int,
        block: Int,
        pixelWidth: Int,
        pixelHeight: Int,
        geometry: Geometry,
    ): List<SoftDarkBox> {
        // A block is filled when hits cover at least 20% of its clipped area. E.g. an 8-pixel-tall
        // edge block only 4 pixels wide has area 32 and needs 7 hits.
        val fill = BooleanArray(cols * rows)
        for (row in 0 until rows) {
            val blockHeight = min(pixelHeight, (row + 1) * block) - row * block
            for (col in 0 until cols) {
                val blockWidth = min(pixelWidth, (col + 1) * block) - col * block
                val area = blockWidth * blockHeight
                if (area <= 0) continue
                fill[row * cols + col] = fillHits[row * cols + col] * 100 >=
                    area * BLOCK_HIT_PERCENT
            }
        }
        val visited = BooleanArray(fill.size)
        val stack = ArrayList<Int>()
        val result = ArrayList<SoftDarkBox>()
        val maxRegions = max(256, 0)

        // Marking a block visited when pushed means it enters the stack at most once.
        fun push(index: Int) {
            if (fill[index] && !visited[index]) {
                visited[index] = true
                stack.add(index)
            }
        }

        // Runs a 4-connected flood fill with an explicit stack, recording the block count and
        // bounding block range of each component.
        for (start in fill.indices) {
            if (!fill[start] || visited[start]) continue
            if (result.size >= maxRegions) break
            stack.clear()
            stack.add(start)
            visited[start] = true
            var count = 0
            var minCol = cols
            var maxCol = 0
            var minRow = rows
            var maxRow = 0
            while (stack.isNotEmpty()) {
                val index = stack.removeAt(stack.size - 1)
                val row = index / cols
                val col = index % cols
                count += 1
                if (col < minCol) minCol = col
                if (col > maxCol) maxCol = col
                if (row < minRow) minRow = row
                if (row > maxRow) maxRow = row
                if (col > 0) push(index - 1)
                if (col + 1 < cols) push(index + 1)
                if (row > 0) push(index - cols)
                if (row + 1 < rows) push(index + cols)
            }
            // Components under 6 blocks are dropped; for kept ones, maxCol + 2 is the exclusive
            // right edge plus one block.
            if (count < MIN_COLOR_BLOCKS) continue
            // Expand the region by one block on each side, clamped to the block grid.
            result.add(
                geometry.box(
                    pixelLeft = (max(0, minCol - 1) * block).toFloat(),
                    pixelRight = (min(cols, maxCol + 2) * block).toFloat(),
                    pixelTop = (max(0, minRow - 1) * block).toFloat(),
                    pixelBottom = (min(rows, maxRow + 2) * block).toFloat(),
                ),
            )
        }
        return result
    }

    private fun artworkRegions(
        inkByRow: IntArray,
        cols: Int,
        block: Int,
        pixelWidth: Int,
        pixelHeight: Int,
        geometry: Geometry,
    ): List<SoftDarkBox> {
        val scale = geometry.scale
        // Totals the ink pixels of each block column over the whole page height.
        val columnInk = LongArray(cols)
        for (row in 0 until pixelHeight) {
            val rowBase = row * cols
            for (col in 0 until cols) columnInk[col] += inkByRow[rowBase + col].toLong()
        }
        // A column is gutter when its ink is at most 3% of its pixels; e.g. height 1000 with block
        // 8 allows 240.
        val gutterPixels = pixelHeight.toLong() * block * GUTTER_INK_PERCENT /
            100L
        // Gutter width in blocks, e.g. 8 points at scale 2 is 16 pixels, which with block 8 gives
        // 2.
        val gutterBlocks = max(
            1,
            (MIN_GUTTER_POINTS * scale).roundToInt() / block,
        )
        val columnBlocks = max(1, (MIN_COLUMN_POINTS * scale).roundToInt() / block)
        val columns = ArrayList<IntArray>()
        var gapRun = 0
        var bandStart = -1
        for (col in 0 until cols) {
            if (columnInk[col] <= gutterPixels) {
                gapRun += 1
                if (bandStart >= 0 && gapRun >= gutterBlocks) {
                    // end is the first gutter column of the gap, used as the exclusive end. E.g. a
                    // band from 3 with gutters at 10 and 11 and gutterBlocks 2 yields [3, 10).
                    val end = col - gapRun + 1
                    if (end - bandStart >= columnBlocks) columns.add(intArrayOf(bandStart, end))
                    bandStart = -1
                }
            } else {
                gapRun = 0
                if (bandStart < 0) bandStart = col
            }
        }
        if (bandStart >= 0 && cols - bandStart >= columnBlocks) {
            columns.add(intArrayOf(bandStart, cols))
        }
        // With no qualifying band, the full width is scanned as a single column.
        if (columns.isEmpty()) columns.add(intArrayOf(0, cols))

        val runs = ArrayList<IntArray>()
        for (column in columns) {
            // A row is inked once the column has ink on 0.5% of its pixel width, with a minimum of
            // 2. The sum stops early when the threshold is reached.
            val rowThreshold = max(2, (column[1] - column[0]) * block / 200)
            var runStart = -1
            for (row in 0 until pixelHeight) {
                val rowBase = row * cols
                var sum = 0
                for (col in column[0] until column[1]) {
                    sum += inkByRow[rowBase + col]
                    if (sum >= rowThreshold) break
                }
                if (sum >= rowThreshold) {
                    if (runStart < 0) runStart = row
                } else if (runStart >= 0) {
                    // Stores each run as [first column, end column, first row, end row], with
                    // exclusive ends.
                    runs.add(intArrayOf(column[0], column[1], runStart, row))
                    runStart = -1
                }
            }
            if (runStart >= 0) runs.add(intArrayOf(column[0], column[1], runStart, pixelHeight))
        }
        if (runs.isEmpty()) return emptyList()
        val heights = runs.map { it[3] - it[2] }.sorted()
        // Picks the upper median for even counts. With 8 or more runs, a kept run must also be
        // three times this height. E.g. scale 2 and median 20 give max(48, 60) = 60 pixels.
        val medianHeight = heights[heights.size / 2]
        val minHeight = max(
            (MIN_ARTWORK_POINTS * scale).roundToInt(),
            if (runs.size >= MIN_RUNS_FOR_MEDIAN) medianHeight * ARTWORK_RUN_MULTIPLE else 0,
        )
        val pad = REGION_PAD_POINTS * scale
        val result = ArrayList<SoftDarkBox>()
        val maxBoxes = max(256, 0)
        for (run in runs) {
            if (run[3] - run[2] < minHeight) continue
            if (result.size >= maxBoxes) break
            // Shrink the run to the block columns that actually hold ink.
            var left = run[1]
            var right = run[0] - 1
            for (row in run[2] until run[3]) {
                val rowBase = row * cols
                for (col in run[0] until run[1]) {
                    if (inkByRow[rowBase + col] > 0) {
                        if (col < left) left = col
                        if (col > right) right = col
                    }
                }
            }
            if (right < left) continue
            result.add(
                geometry.box(
                    pixelLeft = max(0f, left * block - pad),
                    pixelRight = min(pixelWidth.toFloat(), (right + 1) * block + pad),
                    pixelTop = max(0f, run[2] - pad),
                    pixelBottom = min(pixelHeight.toFloat(), run[3] + pad),
                ),
            )
        }
        return result
    }
}
