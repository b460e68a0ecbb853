package com.bradania.zotero.pdf

/**
 * Filters content-preservation regions from a [SoftDarkContentRegionScanner]
 * scan: non-image regions covering nearly the whole page are dropped, images
 * covering the whole page ([coversWholePage]) are dropped and reported, and
 * smaller regions are kept.
 */
object SoftDarkPreserveRegions {

    /**
     * Keeps/drops [regions] (mapped through [toDraw] into the draw space of a
     * [pageWidth]×[pageHeight] page). Each kept box is grown by half a unit on
     * every side; empty boxes are dropped.
     */
    internal fun filter(
        regions: List<SoftDarkContentRegionScanner.Region>,
        toDraw: SoftDarkAffine,
        pageWidth: Float,
        pageHeight: Float,
    ): SoftDarkPageRegions {
        if (regions.isEmpty()) return SoftDarkPageRegions.NONE
        // On a 600×800 page the gate is 441,600. Non-image boxes must also reach 90% of each side
        // to be dropped.
        val pageAreaGate = pageWidth * pageHeight * 0.92f
        val buffer = 0.5f
        val out = ArrayList<SoftDarkBox>()
        var droppedFullPageImage = false
        for (region in regions) {
            // The size tests below see the grown box, not the mapped region.
            val box = toDraw.map(region.box).inset(-buffer, -buffer)
            if (box.width <= 0f || box.height <= 0f) continue
            val keep = if (region.kind == SoftDarkContentRegionScanner.Kind.IMAGE) {
                if (coversWholePage(box, pageWidth, pageHeight)) {
                    // This stays true for the rest of the loop, even if later images are kept.
                    droppedFullPageImage = true
                    false
                } else {
                    true
                } // smaller in-place raster blocks stay
            } else {
                // A non-image box is dropped only when all three limits hold. Long thin bands
                // stay.
                !(box.width >= pageWidth * 0.9f &&
                    box.height >= pageHeight * 0.9f &&
                    box.area >= pageAreaGate)
            }
            if (keep) out.add(box)
        }
        return SoftDarkPageRegions(out, droppedFullPageImage)
    }

    /** True when [box] spans at least 98% of both page sides and 96% of the page area. */
    fun coversWholePage(box: SoftDarkBox, pageWidth: Float, pageHeight: Float): Boolean =
        box.width >= pageWidth * 0.98f &&
            box.height >= pageHeight * 0.98f &&
            box.area >= pageWidth * pageHeight * 0.96f

}
