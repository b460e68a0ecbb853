/*
 * Sorts a page's objects into regions that should be kept out of tone mapping.
 * [scanPreserveRegions] calls [run] once at depth 0, and [run] walks the object list in order
 * while carrying an accumulated clip. Images, shadings and qualifying form boxes become regions
 * directly. Filled or stroked paths are gathered as shapes and grouped into vector clusters at the
 * end of each [run] level. Forms are scanned by a recursive [run], and the [Result] of that call
 * decides what moves up to the parent.
 */
package com.bradania.zotero.pdf

/** Pure protected-region classification, free of Android calls. */
internal object SoftDarkContentRegionScanner {
    internal enum class Kind { IMAGE, GRAPHIC }

    internal data class Region(
        val box: SoftDarkBox,
        val kind: Kind,
    )

    /**
     * chromaticShapeCount is filled from the local achromaticShapes counter, which is incremented
     * for chromatic paths.
     */
    private class Result(
        val regions: List<Region>,
        val sawText: Boolean,
        val vectorRegions: List<SoftDarkBox>,
        val chromaticShapeCount: Int,
        val curveShapeCount: Int,
    )

    /**
     * Only evidence shapes, meaning chromatic or sizeable curved paths, can start or grow a
     * cluster; other shapes can only be absorbed later.
     */
    private class Shape(val box: SoftDarkBox, val isEvidence: Boolean)

    private const val MAX_DEPTH = 8

    /**
     * Vector clusters only become GRAPHIC regions here, at the top level, and are appended after
     * the image, shading and form regions.
     */
    fun scanPreserveRegions(objects: List<SoftDarkPageObject>): List<Region> {
        val result = run(objects, clip = null, depth = 0)
        return result.regions +
            result.vectorRegions.map { Region(it, Kind.GRAPHIC) }
    }

    private fun run(
        objects: List<SoftDarkPageObject>,
        clip: SoftDarkBox?,
        depth: Int,
    ): Result {
        val protected = ArrayList<Region>()
        val shapes = ArrayList<Shape>()
        val vectorRegions = ArrayList<SoftDarkBox>()
        var textSeen = false
        var achromaticShapes = 0
        var curveShapes = 0
        for (obj in objects) {
            // Nested clips are intersected, so a child inside a clipped form is also limited by
            // every enclosing clip.
            val cp = intersectClips(clip, obj.clip)
            when (obj.type) {
                // Image
                3 -> {
                    // A null intersection skips the image, and slivers no larger than half a unit
                    // in either direction are dropped.
                    val box = (if (cp != null) obj.bounds.intersection(cp) else obj.bounds) ?: continue
                    if (box.width > 0.5f && box.height > 0.5f) {
                        protected.add(Region(box, Kind.IMAGE))
                    }
                }
                // Path
                2 -> {
                    // A path that neither fills nor strokes paints nothing and is ignored.
                    if (!obj.fills && !obj.strokes) continue
                    val chromatic = when {
                        obj.fills && obj.strokes -> obj.fillIsChromatic || obj.strokeIsChromatic
                        obj.fills -> obj.fillIsChromatic
                        else -> obj.strokeIsChromatic
                    }
                    val box = if (cp != null) {
                        // Clipped paths with a missing or empty intersection are skipped;
                        // unclipped paths keep their full bounds.
                        obj.bounds.intersection(cp)?.takeIf { !it.isEmpty } ?: continue
                    } else {
                        obj.bounds
                    }
                    // The size check uses the clipped box, so a curved path clipped to 10x11 does
                    // not count, while a 10x14 one does.
                    val curved = obj.hasCurve && maxOf(box.width, box.height) >= SoftDarkPDF.VECTOR_CURVE_MIN_SIZE
                    if (chromatic) achromaticShapes++
                    if (curved) curveShapes++
                    if (chromatic || curved) {
                        shapes.add(Shape(checkNotNull(box), true))
                    } else {
                        shapes.add(Shape(checkNotNull(box), false))
                    }
                }
                // Text
                1 -> {
                    textSeen = true
                }
                // Shading
                4 -> {
                    // Shadings are sized by their clip alone, so an unclipped shading adds no
                    // region.
                    if (cp == null || cp.isEmpty) continue
                    protected.add(Region(cp, Kind.GRAPHIC))
                }
                // Form
                5 -> {
                    // Forms nested beyond MAX_DEPTH are skipped together with all their children.
                    if (depth >= MAX_DEPTH) continue
                    val cb = (if (cp != null) obj.bounds.intersection(cp) else obj.bounds)
                        ?.takeIf { !it.isEmpty }
                    val inner = run(obj.children, cp, depth + 1)
                    if (!inner.sawText) {
                        // In a textless artwork form, the whole form box is protected, and its
                        // inner vector clusters and counts are not passed up. Otherwise its pieces
                        // pass up as if they were drawn at this level.
                        if (cb != null && isArtworkForm(inner, cb)) {
                            protected.add(Region(cb, Kind.GRAPHIC))
                            protected.addAll(inner.regions)
                        } else {
                            protected.addAll(inner.regions)
                            vectorRegions.addAll(inner.vectorRegions)
                            achromaticShapes += inner.chromaticShapeCount
                            curveShapes += inner.curveShapeCount
                        }
                    } else {
                        protected.addAll(inner.regions)
                        // A form that holds text is protected as a whole only when its inner
                        // clusters cover at least 35% of its box. Its text also marks this level
                        // as textful.
                        if (cb != null &&
                            vectorCoverage(inner.vectorRegions, cb) >= SoftDarkPDF.TEXTFUL_FORM_VECTOR_COVERAGE
                        ) {
                            protected.add(Region(cb, Kind.GRAPHIC))
                        }
                        vectorRegions.addAll(inner.vectorRegions)
                        achromaticShapes += inner.chromaticShapeCount
                        curveShapes += inner.curveShapeCount
                        textSeen = true
                    }
                }
                else -> Unit
            }
        }
        // Clusters passed up from child forms are kept as they are and are not merged with
        // clusters built from this level's own shapes.
        val clusters = vectorRegions.toMutableList().apply {
            addAll(vectorClustersOf(shapes))
        }
        return Result(protected, textSeen, clusters, achromaticShapes, curveShapes)
    }

    private fun intersectClips(
        outer: SoftDarkBox?,
        inner: SoftDarkBox?,
    ): SoftDarkBox? {
        if (outer == null) return inner
        if (inner == null) return outer
        // Disjoint clips give a zero-size box instead of null, so the object still counts as
        // clipped and the later emptiness and size checks drop it.
        return outer.intersection(inner)
            ?: SoftDarkBox(inner.minX, inner.minY, inner.minX, inner.minY)
    }

    /**
     * A form counts as artwork if it holds an image, any chromatic path, or at least 6 sizeable
     * curves while being at least 48 units tall.
     */
    private fun isArtworkForm(
        inner: Result,
        bbox: SoftDarkBox,
    ): Boolean = inner.regions.any { region -> region.kind == Kind.IMAGE } ||
        inner.chromaticShapeCount > 0 ||
        (
            inner.curveShapeCount >= SoftDarkPDF.ACHROMATIC_FORM_MIN_CURVES &&
                bbox.height >= SoftDarkPDF.ACHROMATIC_FORM_MIN_HEIGHT
            )

    /**
     * All regions are first merged into one union box. For example, a single region of 50x100
     * inside a 100x100 bbox gives 0.5. An empty list or a zero-area bbox gives 0.
     */
    internal fun vectorCoverage(regions: List<SoftDarkBox>, bbox: SoftDarkBox): Float {
        var union = regions.firstOrNull() ?: return 0f
        for (i in 1 until regions.size) union = union.union(regions[i])
        val area = bbox.area
        if (area <= 0f) return 0f
        val intersection = union.intersection(bbox) ?: return 0f
        return intersection.area / area
    }

    /**
     * For example, a 3x40 box counts as a rule because 40/3 is above 12, but a 3x30 box does not.
     */
    internal fun isRuleLike(box: SoftDarkBox): Boolean {
        val minor = minOf(box.width, box.height)
        val major = maxOf(box.width, box.height)
        return minor < 1.5f ||
            (minor < SoftDarkPDF.VECTOR_RULE_MAX_THICKNESS &&
                major / minor > SoftDarkPDF.VECTOR_RULE_ASPECT)
    }

    private fun vectorClustersOf(shapes: List<Shape>): List<SoftDarkBox> {
        if (shapes.isEmpty()) return emptyList()
        class Cluster(var box: SoftDarkBox, var count: Int)
        val clusters = ArrayList<Cluster>()
        for (shape in shapes) {
            // Each evidence shape is grown by the gap and joins the first cluster it touches, or
            // else starts a new cluster.
            if (!shape.isEvidence || isRuleLike(shape.box)) continue
            val gapped = shape.box.inset(-SoftDarkPDF.VECTOR_CLUSTER_GAP, -SoftDarkPDF.VECTOR_CLUSTER_GAP)
            val hit = clusters.firstOrNull { it.box.intersects(gapped) }
            if (hit != null) {
                hit.box = hit.box.union(shape.box)
                hit.count++
            } else {
                clusters.add(Cluster(shape.box, 1))
            }
        }
        if (clusters.isEmpty()) return emptyList()
        // Merge any clusters that touch after each expansion; small gaps stay integrated.
        whole@ while (true) {
            for (i in clusters.indices) {
                val gapped = clusters[i].box.inset(
                    -SoftDarkPDF.VECTOR_CLUSTER_GAP,
                    -SoftDarkPDF.VECTOR_CLUSTER_GAP,
                )
                for (j in i + 1 until clusters.size) {
                    if (clusters[j].box.intersects(gapped)) {
                        clusters[i].box = clusters[i].box.union(clusters[j].box)
                        clusters[i].count += clusters[j].count
                        clusters.removeAt(j)
                        // The scan restarts after each merge because removing an entry shifts the
                        // indices, and the grown box may now touch clusters that were already
                        // checked.
                        continue@whole
                    }
                }
            }
            break
        }
        // Counts include only evidence shapes, so a cluster needs at least 12 of them to survive.
        clusters.removeAll { it.count < SoftDarkPDF.MIN_VECTOR_PAINT_OPS }
        if (clusters.isEmpty()) return emptyList()
        for (shape in shapes) {
            // Shapes that are not cluster evidence (plain paths and rules) are only absorbed
            // when they touch a cluster and fit within its continuity tolerance.
            if (shape.isEvidence && !isRuleLike(shape.box)) continue
            for (cluster in clusters) {
                // The tolerance is the larger of 16 and a quarter of the cluster's longest side.
                // For a 200x100 cluster it is 50, so a shape must touch the cluster and fit inside
                // it once grown by 50. Absorbing a shape enlarges the cluster for the shapes that
                // follow.
                val tolerance = maxOf(
                    16f,
                    maxOf(cluster.box.width, cluster.box.height) * 0.25f,
                )
                if (cluster.box.intersects(shape.box) &&
                    cluster.box.inset(-tolerance, -tolerance).contains(shape.box)
                ) {
                    cluster.box = cluster.box.union(shape.box)
                }
            }
        }
        // Clusters smaller than 24 units on either side are dropped after absorption.
        return clusters.map { it.box }
            .filter { it.width >= SoftDarkPDF.MIN_VECTOR_REGION_SIZE &&
                it.height >= SoftDarkPDF.MIN_VECTOR_REGION_SIZE }
    }
}
