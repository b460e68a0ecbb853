package com.bradania.zotero.reading

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure geometry behind figure regions: it clusters a page's drawn boxes, finds ruled frames
 * and running rules, and associates captions with the drawings they label. Kept pure and
 * platform-free (like Box) so the policy is testable without Android.
 */
object FigureRegionDetector {

    /**
     * The graphics of one page: drawn clusters, thin wide rules, the clusters that reach
     * beyond the visible page box, and the rules joined into whole lines.
     */
    class PageGraphics(
        val clusters: List<Box>,
        val rules: List<Box>,
        val beyondPage: List<Box> = emptyList(),
        val joinedRules: List<Box> = joinedRules(rules),
    ) {
        val isEmpty get() = clusters.isEmpty() && rules.isEmpty()
    }

    class Caption(val id: String, val page: Int, val bbox: Box, val label: CaptionLabel)

    /**
     * Drops non-finite rects and those covering [MAX_PAGE_AREA_FRACTION] of the page or more,
     * then builds the page's graphics from the rest.
     */
    fun detect(rawRects: List<Box>, pageArea: Float, box: Box? = null, hidden: BooleanArray? = null): PageGraphics {
        val kept = rawRects.indices.filter { rawRects[it].isFinite && rawRects[it].area < MAX_PAGE_AREA_FRACTION * pageArea }
        /**
         * Hidden flags are re-indexed to the kept rects. If raw rect 1 is dropped, the flag of raw
         * rect 3 moves to position 2. A missing or short flag array counts as not hidden.
         */
        return pageGraphics(kept.map { rawRects[it] }, pageArea, box, BooleanArray(kept.size) { hidden?.getOrNull(kept[it]) == true })
    }

    /** A rect is on the page when it touches the page box, or when there is no page box. */
    fun isOnPage(rect: Box, box: Box?): Boolean = box == null || rect.touches(box)

    private fun clipped(rect: Box, box: Box?): Box? {
        // A page box without positive size does not clip. Rects that only touch the box survive
        // with zero width or height and are then dropped by the size checks.
        if (box == null || box.width <= 0f || box.height <= 0f) return rect
        val left = max(rect.minX, box.minX)
        val right = min(rect.maxX, box.maxX)
        val top = max(rect.minY, box.minY)
        val bottom = min(rect.maxY, box.maxY)
        return if (left > right || top > bottom) null else Box(left, top, right, bottom)
    }

    /**
     * Clusters the page's drawn rects and picks out its rules, both clipped to [box]. A
     * cluster also goes to [PageGraphics.beyondPage] when fewer than half of its rects are
     * centred on the page, or when it has hidden rects and what stays visible is too small.
     */
    fun pageGraphics(rects: List<Box>, pageArea: Float? = null, box: Box? = null, hidden: BooleanArray? = null): PageGraphics {
        val bounds = rects.reduceOrNull { acc, rect -> acc.union(rect) }
        // An unknown page area falls back to the rects' joint bounds; with no rects it is 0, and
        // then nothing is shrunk.
        val shrunk = shrinkBackgroundBoxes(rects, pageArea ?: bounds?.area ?: 0f)
        val anyHidden = hidden != null && hidden.any { it }
        val clusters = ArrayList<Box>()
        val beyondPage = ArrayList<Box>()
        for (cluster in cluster(rects.zip(shrunk))) {
            val visible = clipped(cluster, box)
            if (visible == null || visible.width < MIN_CLUSTER_WIDTH || visible.height < MIN_CLUSTER_HEIGHT) continue
            clusters += visible
            // A cluster that clipping left unchanged, on a page with no hidden rects, is never
            // marked beyond the page.
            if (visible == cluster && !anyHidden) continue
            // Members are the rects centred within the cluster grown by half a unit, so rects at
            // its very edge still count.
            val reach = cluster.inset(-0.5f, -0.5f)
            var members = 0
            var onPage = 0
            var hiddenMembers = 0
            var shown: Box? = null
            rects.forEachIndexed { index, rect ->
                val midX = (rect.minX + rect.maxX) / 2f
                val midY = (rect.minY + rect.maxY) / 2f
                if (midX < reach.minX || midX > reach.maxX || midY < reach.minY || midY > reach.maxY) return@forEachIndexed
                members++
                val centredOnPage = box == null || (midX >= box.minX && midX <= box.maxX && midY >= box.minY && midY <= box.maxY)
                if (centredOnPage) onPage++
                if (hidden?.getOrNull(index) == true) {
                    hiddenMembers++
                } else if (centredOnPage) {
                    shown = shown?.union(rect) ?: rect
                }
            }
            val shownOnPage = shown?.let { clipped(it, box) }
            val keepsSize = hiddenMembers == 0 ||
                (shownOnPage != null && shownOnPage.width >= MIN_CLUSTER_WIDTH && shownOnPage.height >= MIN_CLUSTER_HEIGHT)
            // Example: 5 members with 2 centred on the page gives 2 < 2.5, so the cluster is
            // beyond the page. It stays in clusters as well.
            if (onPage < members * ON_PAGE_SHARE || !keepsSize) beyondPage += visible
        }
        val onPageRects = rects.mapNotNull { clipped(it, box) }
        val rules = onPageRects
            .filter { it.height <= RULE_MAX_THICKNESS && it.width >= RULE_MIN_WIDTH }
            .sortedByDescending { it.midY }
        // Rules are single thin rects, highest first. joinedRules is built from all on-page rects,
        // so short dashes on one line can add up to a rule.
        return PageGraphics(clusters, rules, beyondPage, joinedRules(onPageRects))
    }

    /** How far a cluster and its caption may be apart and still belong together. */
    private const val MAX_CAPTION_GAP = 160f

    /** A cluster at least this big is drawn content; anything smaller is a bullet, a rule stub, a lone letter. */
    private const val MIN_CLUSTER_WIDTH = 40f
    private const val MIN_CLUSTER_HEIGHT = 40f

    /** Rects at most this far apart are merged into one cluster. */
    private const val CLUSTER_GAP = 16f

    /** A drawing this large is background, not content. */
    private const val MAX_PAGE_AREA_FRACTION = 0.85f

    /** Largest gap between two panels of one figure. */
    private const val PANEL_MAX_GAP = 64f

    /**
     * Which side of their captions scheme drawings usually sit on: true when more captions
     * have a drawing only below them, false when more have one only above, null when
     * neither side dominates.
     */
    fun schemeSideHabit(graphics: Map<Int, PageGraphics>, schemes: List<Caption>): Boolean? {
        var below = 0
        var above = 0
        schemes.forEach { caption ->
            val clusters = graphics[caption.page]?.clusters.orEmpty()
            val hasBelow = clusters.any { captionGap(it, caption.bbox, below = true) != null }
            val hasAbove = clusters.any { captionGap(it, caption.bbox, below = false) != null }
            if (hasBelow && !hasAbove) below++
            if (hasAbove && !hasBelow) above++
        }
        // Ties, including having no one-sided captions at all, give no habit.
        if (below == above) return null
        return below > above
    }

    /** Distance from the caption to [cluster], measured in the direction the drawing lies. */
    private fun captionGap(cluster: Box, caption: Box, below: Boolean): Float? {
        if (!horizontalOverlap(cluster, caption)) return null
        val gap = if (below) {
            // Coordinates grow upward, so below means lower Y. The cluster may reach up to
            // DIRECTION_SLACK into the caption, and that overlap counts as distance 0. Example:
            // caption minY 500 and cluster maxY 480 give 20; maxY 510 gives 0; maxY 530 is
            // rejected.
            if (cluster.maxY > caption.minY + DIRECTION_SLACK) return null
            caption.minY - cluster.maxY
        } else {
            if (cluster.minY < caption.maxY - DIRECTION_SLACK) return null
            cluster.minY - caption.maxY
        }
        return if (gap <= MAX_CAPTION_GAP) gap.coerceAtLeast(0f) else null
    }

    /** Stretches a region lying above or below the caption so that it meets the caption. */
    private fun extend(region: Box, caption: Box): Box = when {
        // A region within DIRECTION_SLACK of the caption is stretched to the caption's edge or, if
        // it overlaps the caption, trimmed to it. The above case is tested first.
        region.minY >= caption.maxY - DIRECTION_SLACK -> Box(region.minX, caption.maxY, region.maxX, region.maxY)
        region.maxY <= caption.minY + DIRECTION_SLACK -> Box(region.minX, region.minY, region.maxX, caption.minY)
        else -> region
    }

    private data class Claim(val caption: Caption, val cluster: Box, val below: Boolean)

    /** Caption regions by caption id, and per page the clusters that no caption claimed. */
    class Association(
        val regions: Map<String, Box>,
        val leftovers: Map<Int, List<Box>>,
    )

    /**
     * Assigns each caption a region: algorithms and otherwise unmatched tables by their rule
     * frames, every other caption by claiming the nearest unclaimed cluster; figure and scheme
     * regions then grow by adjacent panels.
     */
    fun associateRegions(graphics: Map<Int, PageGraphics>, captions: List<Caption>): Association {
        val pool = ClusterPool(graphics)
        val regions = HashMap<String, Box>()
        val byProximity = mutableListOf<Caption>()
        val claims = LinkedHashMap<String, Claim>()
        captions.forEach { caption ->
            val frame = if (caption.label == CaptionLabel.ALGORITHM) captionFrame(graphics, captions, caption) else null
            if (frame != null) regions[caption.id] = frame else byProximity += caption
        }
        val (schemes, others) = byProximity.partition { it.label.sideFollowsThePage }
        val habit = schemeSideHabit(graphics, schemes)
        // First pass: every caption looks on its label's usual body side; second pass: on the other side.
        var remaining = others
        for (preferred in listOf(true, false)) {
            val claimedHere = HashSet<Caption>()
            remaining.groupBy { it.page }.forEach { (_, pageCaptions) ->
                val open = pageCaptions.toMutableList()
                while (true) {
                    // Within a page, the nearest caption-cluster pair wins each round, so a
                    // caption cannot take a cluster that another caption is closer to. The loop
                    // ends when no open caption sees an unclaimed cluster.
                    val chosen = pool.claimNearest(open, preferred) ?: break
                    regions[chosen.caption.id] = claimedRegion(graphics, captions, chosen.caption, chosen.cluster, chosen.below)
                    claims[chosen.caption.id] = chosen
                    open.remove(chosen.caption)
                    claimedHere += chosen.caption
                }
            }
            remaining = remaining.filterNot { it in claimedHere }
            // Schemes claim after the other captions' preferred side but before their fallback
            // side, so ordinary captions on their usual side win over schemes.
            if (preferred) {
                for (scheme in schemes) {
                    val cluster = pool.claimNearer(scheme.page, scheme.bbox, habit) ?: continue
                    regions[scheme.id] = extend(cluster, scheme.bbox)
                    // below records the side on which the scheme's cluster actually lies, so panel
                    // growth looks on that side.
                    claims[scheme.id] = Claim(scheme, cluster, cluster.maxY <= scheme.bbox.minY + DIRECTION_SLACK)
                }
            }
        }
        /**
         * Only captions that claimed nothing reach here; schemes never do, and a table without a
         * frame gets no region.
         */
        for (unmatched in remaining) {
            if (unmatched.label == CaptionLabel.TABLE) {
                captionFrame(graphics, captions, unmatched)?.let { regions[unmatched.id] = it }
            }
        }
        val pageByCaption = captions.associate { it.id to it.page }
        grownByPanels(claims, regions, pageByCaption, pool, { otherCaptionBoxes(captions, it) }, graphics)
        val regionsByPage = captions.mapNotNull { caption -> regions[caption.id]?.let { caption.page to it } }.groupBy({ it.first }, { it.second })
        /**
         * Leftovers drop clusters beyond the page and those inside a region grown by OWNED_SLACK;
         * pages left with none are removed.
         */
        val leftovers = pool.remaining().mapValues { (page, boxes) ->
            val beyondPage = graphics[page]?.beyondPage.orEmpty()
            val frames = regionsByPage[page].orEmpty()
            boxes.filter { candidate -> candidate !in beyondPage && frames.none { it.inset(-OWNED_SLACK, -OWNED_SLACK).contains(candidate) } }
        }.filterValues { it.isNotEmpty() }
        return Association(regions, leftovers)
    }

    private fun captionFrame(graphics: Map<Int, PageGraphics>, captions: List<Caption>, caption: Caption): Box? {
        val rules = graphics[caption.page]?.rules.orEmpty()
        if (rules.isEmpty()) return null
        val others = otherCaptionBoxes(captions, caption)
        return ruleFrame(caption.bbox, rules, others, below = true) ?: ruleFrame(caption.bbox, rules, others, below = false)
    }

    private fun otherCaptionBoxes(captions: List<Caption>, caption: Caption) = captions.filter { it.page == caption.page && it.id != caption.id }.map { it.bbox }

    private fun claimedRegion(graphics: Map<Int, PageGraphics>, captions: List<Caption>, caption: Caption, cluster: Box, below: Boolean): Box {
        val grown = extend(cluster, caption.bbox)
        if (caption.label == CaptionLabel.TABLE) {
            val carrier = graphics[caption.page]
            if (carrier != null && carrier.rules.isNotEmpty()) {
                // A table looks for a frame on the side where its cluster lies, with tight slack.
                // The page's clusters are passed so that a rule inside another float ends the
                // frame.
                val frame = ruleFrame(caption.bbox, carrier.rules, otherCaptionBoxes(captions, caption), below, TABLE_RULE_SLACK, carrier.clusters)
                if (frame != null) {
                    val sharedWidth = cluster.sharedWidth(frame)
                    val sharedHeight = cluster.sharedHeight(frame)
                    // Example: a 100 by 100 cluster needs 5000 square units shared with the frame.
                    if (sharedWidth > 0f && sharedHeight > 0f && sharedWidth * sharedHeight >= cluster.area * TABLE_CLUSTER_FRAME_SHARE) {
                        return grown.union(frame)
                    }
                }
            }
        }
        return grown
    }

    private fun grownByPanels(claims: Map<String, Claim>, regions: HashMap<String, Box>, pageByCaption: Map<String, Int>, pool: ClusterPool, otherCaptionsFor: (Caption) -> List<Box>, graphics: Map<Int, PageGraphics>) {
        // Claims run in insertion order, so an earlier caption can take a panel before a later one
        // sees it.
        claims.forEach { (id, claim) ->
            val caption = claim.caption
            if (caption.label != CaptionLabel.FIGURE && caption.label != CaptionLabel.SCHEME) return@forEach
            var region = regions[id] ?: return@forEach
            var union = claim.cluster
            val ownBeyondPage = graphics[caption.page]?.beyondPage.orEmpty()
            val taken = mutableListOf<Box>()
            while (true) {
                // Panels leave the pool only once the growth is accepted below. Until then, taken
                // keeps them from being picked twice, and the pool map is not changed while it is
                // read.
                val clusters = pool.remaining()[caption.page].orEmpty()
                val panel = clusters.firstOrNull { candidate ->
                    candidate !in taken && candidate !in ownBeyondPage && isPanel(candidate, union, caption.bbox, claim.below) &&
                        (candidate.minX <= union.maxX && candidate.maxX >= union.minX ||
                            captionCentredUnder(caption.bbox, union.union(candidate)) ||
                            horizontalOverlap(candidate, caption.bbox)) &&
                        region.union(extend(candidate, caption.bbox)).let { grown ->
                            // The grown region may neither cover another region on the page nor reach another caption.
                            regions.none { (otherId, box) -> otherId != id && pageByCaption[otherId] == caption.page && coversMoreThanHalf(box, grown) } &&
                                otherCaptionsFor(caption).none { it.intersects(grown) }
                        }
                } ?: break
                region = region.union(extend(panel, caption.bbox))
                union = union.union(panel)
                taken += panel
            }
            val captionFromLeftThird = caption.bbox.minX <= union.minX + union.width / 3f && caption.bbox.maxX >= union.minX
            // Growth is kept only if the caption sits centred under, or starts in the left third
            // of, all the drawn clusters. Example: for clusters spanning x 0..300 the caption
            // centre must lie in 100..200, or the caption must start at or left of 100 and end at
            // or right of 0. Otherwise the panels stay in the pool.
            if (taken.isNotEmpty() && (captionCentredUnder(caption.bbox, union) || captionFromLeftThird)) {
                regions[id] = region
                taken.forEach { pool.take(caption.page, it) }
            }
        }
    }

    /** Whether the caption's horizontal centre lies in the middle third of [content]. */
    private fun captionCentredUnder(caption: Box, content: Box): Boolean {
        val slack = content.width / 3f
        val centre = (caption.minX + caption.maxX) / 2f
        return centre in (content.minX + slack)..(content.maxX - slack)
    }

    /**
     * Whether [cluster] is a further panel of the figure drawn as [drawn]: beside it within
     * the same band, or stacked on the side away from the caption.
     */
    private fun isPanel(cluster: Box, drawn: Box, caption: Box, below: Boolean): Boolean {
        // lead is the panel's distance from the caption on the claim's side. A panel reaching more
        // than DIRECTION_SLACK past the caption's edge is on the wrong side.
        val lead = if (below) caption.minY - cluster.maxY else cluster.minY - caption.maxY
        if (lead < -DIRECTION_SLACK) return false
        val horizontalGap = maxOf(cluster.minX - drawn.maxX, drawn.minX - cluster.maxX)
        // Side-by-side panels need a gap of at most PANEL_MAX_GAP, must be within caption reach,
        // and must share more than half the smaller height. A panel overlapping in x, or too far
        // from the caption, falls through to the stacked test.
        if (horizontalGap in 0f..PANEL_MAX_GAP && lead <= MAX_CAPTION_GAP) {
            val shared = minOf(cluster.maxY, drawn.maxY) - maxOf(cluster.minY, drawn.minY)
            return shared > minOf(cluster.height, drawn.height) * PANEL_BAND_SHARE
        }
        // Stacked panels must lie beyond drawn on the side away from the caption and share more
        // than half the smaller width.
        val verticalGap = if (below) drawn.minY - cluster.maxY else cluster.minY - drawn.maxY
        if (verticalGap < 0f || verticalGap > PANEL_MAX_GAP) return false
        val shared = minOf(cluster.maxX, drawn.maxX) - maxOf(cluster.minX, drawn.minX)
        return shared > minOf(cluster.width, drawn.width) * PANEL_BAND_SHARE
    }

    private class ClusterPool(graphics: Map<Int, PageGraphics>) {
        // Unclaimed clusters per page; every cluster goes to at most one caption.
        private val clusters: HashMap<Int, MutableList<Box>> = HashMap(graphics.mapValues { it.value.clusters.toMutableList() })

        /** The unclaimed cluster nearest to the caption on the given side, with its distance. */
        private fun nearest(page: Int, caption: Box, below: Boolean): Pair<Box, Float>? {
            val pageClusters = clusters[page] ?: return null
            return pageClusters
                .mapNotNull { cluster -> captionGap(cluster, caption, below)?.let { cluster to it } }
                .minByOrNull { it.second }
        }

        fun take(page: Int, cluster: Box): Box {
            clusters[page]?.remove(cluster)
            // Pages drop out once empty, so remaining() lists only pages with unclaimed clusters.
            if (clusters[page].isNullOrEmpty()) clusters.remove(page)
            return cluster
        }

        /**
         * Among [captions], the one nearest to an unclaimed cluster claims it. Each caption looks
         * on its label's body side when [preferred], on the other side otherwise.
         */
        fun claimNearest(captions: List<Caption>, preferred: Boolean): Claim? {
            val claim = captions
                .mapNotNull { caption ->
                    val below = caption.label.bodyIsBelowCaption == preferred
                    nearest(caption.page, caption.bbox, below)?.let { Claim(caption, it.first, below) to it.second }
                }
                .minByOrNull { it.second }?.first ?: return null
            take(claim.caption.page, claim.cluster)
            return claim
        }

        /**
         * For a side-habit caption, whatever is unclaimed and closest on either side, with
         * [SCHEME_SIDE_PRIOR] added against the side the habit does not favour.
         */
        fun claimNearer(page: Int, caption: Box, habit: Boolean?): Box? {
            val above = nearest(page, caption, below = false)
            val below = nearest(page, caption, below = true)
            val chosen = when {
                above == null -> below
                below == null -> above
                // Ties go to the cluster above. Example: with habit below, an above cluster at 5
                // costs 17 and a below one at 15 costs 15, so below wins.
                claimNearerCost(habit, below, true) < claimNearerCost(habit, above, false) -> below
                else -> above
            }
            return chosen?.let { take(page, it.first) }
        }

        private fun claimNearerCost(habit: Boolean?, option: Pair<Box, Float>, side: Boolean): Float =
            option.second + if (habit != null && habit != side) SCHEME_SIDE_PRIOR else 0f

        /**
         * This is the live map and changes as clusters are taken.
         */
        fun remaining(): Map<Int, List<Box>> = clusters
    }

    /** Extra distance charged to a scheme cluster on the side its captions do not usually use. */
    private const val SCHEME_SIDE_PRIOR = 12f

    fun coversMoreThanHalf(a: Box, b: Box): Boolean {
        val sharedWidth = a.sharedWidth(b)
        val sharedHeight = a.sharedHeight(b)
        val smaller = min(a.area, b.area)
        // Boxes of zero area never count as covered.
        return sharedWidth > 0f && sharedHeight > 0f && smaller > 0f && sharedWidth * sharedHeight > smaller * MAX_REGION_OVERLAP
    }

    /** Share of the smaller area at which one region counts as covering another. */
    private const val MAX_REGION_OVERLAP = 0.5f

    /** Rule position snapped to [RUNNING_RULE_GRID], used as the key for rules that recur across pages. */
    private data class RulePlace(val minX: Int, val maxX: Int, val midY: Int) {
        /**
         * With a grid of 1, each edge is rounded to a whole unit, so rules at 72.4 and 71.8 share
         * a key.
         */
        constructor(rule: Box) : this((rule.minX / RUNNING_RULE_GRID).roundToInt(), (rule.maxX / RUNNING_RULE_GRID).roundToInt(), (rule.midY / RUNNING_RULE_GRID).roundToInt())
    }

    /**
     * The box framed by the rules on the [below] side of the caption: the nearest rule within
     * [RULE_MAX_CAPTION_GAP] and the farthest rule aligned with it, stopping before another
     * caption's edge or a rule that lies inside another cluster.
     */
    fun ruleFrame(
        caption: Box,
        rules: List<Box>,
        others: List<Box>,
        below: Boolean,
        slack: Float = DIRECTION_SLACK,
        clusters: List<Box> = emptyList(),
    ): Box? {
        val candidates = rules.filter { rule ->
            horizontalOverlap(rule, caption) && if (below) rule.maxY <= caption.minY + slack else rule.minY >= caption.maxY - slack
        }
        val ordered = if (below) candidates.sortedByDescending { it.midY } else candidates.sortedBy { it.midY }
        val first = ordered.firstOrNull() ?: return null
        val gap = if (below) caption.minY - first.maxY else first.minY - caption.maxY
        if (gap > RULE_MAX_CAPTION_GAP) return null
        val beside = others.filter { horizontalOverlap(it, caption) }
        // stop is the nearest edge, on this side, of another caption overlapping this one
        // horizontally; the frame may not pass it.
        val stop = if (below) {
            beside.map { it.maxY }.filter { it < caption.minY }.maxOrNull()
        } else {
            beside.map { it.minY }.filter { it > caption.maxY }.minOrNull()
        }
        val frame = arrayListOf(first)

        fun isInsideAnotherFloat(rule: Box): Boolean = clusters.any { cluster ->
            cluster.minY < rule.minY - RULE_INSIDE_CLUSTER_MARGIN && cluster.maxY > rule.maxY + RULE_INSIDE_CLUSTER_MARGIN &&
                cluster.sharedWidth(rule) > rule.width / 2f &&
                frame.none { cluster.inset(-1f, -1f).intersects(it) }
        }

        var last = first
        for (rule in ordered.drop(1)) {
            // Rules not aligned at both ends are skipped rather than ending the frame.
            if (abs(rule.minX - first.minX) > RULE_ALIGN_TOLERANCE || abs(rule.maxX - first.maxX) > RULE_ALIGN_TOLERANCE) continue
            if (stop != null && (if (below) rule.midY < stop else rule.midY > stop)) break
            if (isInsideAnotherFloat(rule)) break
            frame += rule
            last = rule
        }
        // A frame needs two rules and MIN_FRAME_HEIGHT. Example below a caption with minY 600:
        // aligned rules at 590 and 400 frame the span from the far rule's lower edge up to 600.
        if (last == first) return null
        val top = if (below) caption.minY else last.maxY
        val bottom = if (below) last.minY else caption.maxY
        if (top - bottom < MIN_FRAME_HEIGHT) return null
        return Box(min(first.minX, last.minX), bottom, max(first.maxX, last.maxX), top)
    }

    private fun horizontalOverlap(a: Box, b: Box): Boolean = a.sharedWidth(b) > 0f

    /** Frames drawn by aligned horizontal rules that no region claims and no caption touches. */
    fun uncaptionedRuleFrames(rules: List<Box>, claimed: List<Box>, captions: List<Box>): List<Box> {
        // Drops rules whose middle lies in a claimed region (grown by OWNED_SLACK) over more than
        // half their width, and rules touching a caption grown vertically by TABLE_RULE_SLACK.
        val sorted = rules
            .filter { r -> claimed.none { it.inset(-OWNED_SLACK, -OWNED_SLACK).let { e -> e.minY <= r.midY && r.midY <= e.maxY && e.sharedWidth(r) > r.width / 2f } } && captions.none { it.inset(0f, -TABLE_RULE_SLACK).intersects(r) } }
            .sortedWith(compareByDescending<Box> { it.midY }.thenBy { it.minX })
        val frames = mutableListOf<Box>()
        val consumed = HashSet<Int>()
        sorted.indices.forEach { i ->
            if (i in consumed) return@forEach
            val anchor = sorted[i]
            val group = arrayListOf(i)
            var lowest = i
            for (j in i + 1 until sorted.size) {
                if (j in consumed) continue
                val below = sorted[j]
                // reach is the gap between the lowest frame rule so far and this rule, across the
                // anchor's width. Its height is zero if they overlap.
                val reach = Box(anchor.minX, below.maxY, anchor.maxX, below.maxY + max(sorted[lowest].minY - below.maxY, 0f))
                // No caption or claimed region may sit between the frame so far and this rule.
                if (captions.any { it.intersects(reach) } || claimed.any { it.intersects(reach) }) break
                // A rule aligned at both ends extends the frame. A narrower one inside the
                // anchor's span joins the group without extending it. A wider or offset
                // overlapping rule ends the scan, and rules in other columns are passed over.
                when {
                    abs(below.minX - anchor.minX) <= RULE_ALIGN_TOLERANCE && abs(below.maxX - anchor.maxX) <= RULE_ALIGN_TOLERANCE -> {
                        group += j
                        lowest = j
                    }
                    below.minX >= anchor.minX - RULE_ALIGN_TOLERANCE && below.maxX <= anchor.maxX + RULE_ALIGN_TOLERANCE -> group += j
                    horizontalOverlap(below, anchor) -> break
                }
            }
            val outer = sorted[lowest]
            // Only an accepted frame consumes its rules, so a failed anchor leaves them to later
            // anchors.
            if (lowest != i && anchor.maxY - outer.minY >= MIN_FRAME_HEIGHT) {
                consumed += group
                frames += Box(min(anchor.minX, outer.minX), outer.minY, max(anchor.maxX, outer.maxX), anchor.maxY)
            }
        }
        return frames
    }

    /**
     * Rules that recur in the page margins on at least [RUNNING_RULE_PAGE_SHARE] of the pages
     * (and on at least [RUNNING_RULE_MIN_PAGES]), unless on most of their pages an aligned
     * partner rule close by shows them to be part of a frame.
     */
    fun runningRules(pages: List<List<Box>>, boxes: List<Box?>?): List<Box> {
        if (pages.size < RUNNING_RULE_MIN_PAGES) return emptyList()
        val occurrences = HashMap<RulePlace, Pair<Int, Box>>()
        val byPage = mutableListOf<Map<RulePlace, Box>>()
        pages.forEachIndexed { page, rules ->
            val unique = LinkedHashMap<RulePlace, Box>()
            // Each place counts once per page; the first rule at a place is the one kept.
            rules.forEach { unique.putIfAbsent(RulePlace(it), it) }
            byPage += unique
            unique.forEach { (place, rule) ->
                if (runningRulesInMargin(boxes, rule, page)) occurrences[place] = (occurrences[place]?.first ?: 0) + 1 to (occurrences[place]?.second ?: rule)
            }
        }
        // Example: 20 pages need 8 occurrences; 5 pages need 3, the minimum.
        val threshold = max(RUNNING_RULE_MIN_PAGES, ceil(pages.size * RUNNING_RULE_PAGE_SHARE).toInt())
        return occurrences.filterValues { it.first >= threshold }.filter { (place, _) ->
            val partnered = byPage.count { page ->
                val rule = page[place] ?: return@count false
                page.values.any { other ->
                    abs(other.midY - rule.midY).let { distance -> distance >= RUNNING_RULE_FRAME_PARTNER_MIN_GAP && distance <= RUNNING_RULE_FRAME_PARTNER_MAX_GAP && abs(other.minX - rule.minX) <= RULE_ALIGN_TOLERANCE && abs(other.maxX - rule.maxX) <= RULE_ALIGN_TOLERANCE }
                }
            }
            // A place stays running unless more than half of the pages showing it have an aligned
            // partner 6 to 40 units away; a tie keeps it.
            partnered * 2 <= byPage.count { place in it }
        }.entries
            .sortedWith(compareByDescending<Map.Entry<RulePlace, Pair<Int, Box>>> { it.key.midY }.thenBy { it.key.minX }.thenBy { it.key.maxX })
            .map { it.value.second }
    }

    private fun runningRulesInMargin(boxes: List<Box?>?, rule: Box, page: Int): Boolean {
        // Without a page box of positive height, every rule counts as being in the margin.
        val box = boxes?.getOrNull(page) ?: return true
        if (box.height <= 0f) return true
        val position = (rule.midY - box.minY) / box.height
        // Example: with a box from 0 to 800, a rule at 50 (0.06) is in the margin and one at 400
        // is not.
        return position in 0f..RUNNING_RULE_MARGIN_SHARE || position in (1f - RUNNING_RULE_MARGIN_SHARE)..1f
    }

    fun isRunning(rect: Box, running: List<Box>): Boolean = rect.height <= RULE_MAX_THICKNESS && running.any { abs(it.midY - rect.midY) <= RUNNING_RULE_GRID && rect.minX >= it.minX - RUNNING_RULE_GRID && rect.maxX <= it.maxX + RUNNING_RULE_GRID }
    /**
     * Swapping axes lets vertical rules reuse the horizontal logic. Thickness is measured in x,
     * segments join along y, and the margin test uses the left and right margins.
     */
    private fun transposed(rect: Box) = Box(rect.minY, rect.minX, rect.maxY, rect.maxX)
    fun verticalRules(rects: List<Box>) = joinedRules(rects.map(::transposed)).map(::transposed)
    fun runningVerticalRules(pages: List<List<Box>>, boxes: List<Box?>?) = runningRules(
        pages.mapIndexed { index, rules ->
            val box = boxes?.getOrNull(index)
            // Only rules at least half as tall as the page box can be running vertical rules.
            if (box == null || box.height <= 0f) rules else rules.filter { it.height >= box.height * RUNNING_VERTICAL_RULE_MIN_HEIGHT_SHARE }
        }.map { rules -> rules.map(::transposed) },
        boxes?.map { it?.let(::transposed) },
    ).map(::transposed)
    fun isRunningVertical(rect: Box, running: List<Box>) = isRunning(transposed(rect), running.map(::transposed))

    /** Per page, the indices of the rects that are not running vertical rules. */
    fun withoutRunningRules(rectsByPage: Map<Int, List<Box>>, boxes: Map<Int, Box?>): Map<Int, List<Int>> {
        // Pages are sorted so each page's rules and box share one index. A page without a box
        // counts as all margin.
        val pages = rectsByPage.keys.sorted()
        val rules = runningVerticalRules(pages.map { verticalRules(rectsByPage.getValue(it)) }, pages.map(boxes::get))
        return pages.associateWith { page -> rectsByPage.getValue(page).indices.filter { !isRunningVertical(rectsByPage.getValue(page)[it], rules) } }
    }

    /** Thin rects on one line joined into whole rules; only rules at least [RULE_MIN_WIDTH] wide remain. */
    fun joinedRules(rules: List<Box>): List<Box> = rules
        .filter { it.height <= RULE_MAX_THICKNESS && it.width > 0f }
        .sortedWith(compareByDescending<Box> { it.midY }.thenBy { it.minX }.thenBy { it.maxX })
        .fold(mutableListOf<MutableList<Box>>()) { lines, rule ->
            if (lines.lastOrNull()?.firstOrNull()?.midY?.let { it - rule.midY <= RULE_SEGMENT_LINE_TOLERANCE } == true) {
                lines.last().add(rule)
            } else {
                lines += mutableListOf(rule)
            }
            lines
        }.flatMap { segments ->
            buildList<Box> {
                segments.sortedWith(compareBy<Box> { it.minX }.thenBy { it.maxX }).fold(null as Box?) { pending, rule ->
                    val future = pending
                    // Overlapping segments, or ones at most RULE_SEGMENT_JOIN_GAP apart, join.
                    // Example: 0..40 and 41..80 join into 0..80 and are kept, while a lone 0..40
                    // is dropped.
                    if (future != null && rule.minX - future.maxX <= RULE_SEGMENT_JOIN_GAP) {
                        future.union(rule)
                    } else {
                        if (future != null && future.width >= RULE_MIN_WIDTH) this += future
                        rule
                    }
                }?.takeIf { it.width >= RULE_MIN_WIDTH }?.let { this += it }
            }
        }.sortedWith(compareByDescending<Box> { it.midY }.thenBy { it.minX })

    /** How many of the caption's lines, from the top, come before a rule that sets them apart from the rest. */
    fun captionOwnLineCount(lines: List<Box>, rules: List<Box>): Int {
        // An empty list gives 0 and a single line gives 1.
        if (lines.size <= 1) return lines.size
        val caption = lines.reduce(Box::union)
        val ownRules = rules
            .filter { rule -> horizontalOverlap(rule, caption) && rule.midY < lines[0].minY && rule.midY > caption.minY }
            .sortedByDescending { it.midY }
        for (rule in ownRules) {
            if (rule.sharedWidth(caption) < caption.width * CAPTION_END_RULE_SHARE) continue
            val own = lines.takeWhile { it.midY > rule.midY }
            val body = lines.drop(own.size)
            // The split must leave lines on both sides, with every remaining line below the rule.
            if (own.size in 1 until lines.size && body.all { it.midY < rule.midY }) return own.size
        }
        return lines.size
    }

    /** Whether [rect] is set noticeably smaller than body text. */
    fun isSetSmall(rect: Box, bodyLineHeight: Float): Boolean = effectiveLineHeight(rect) <= bodyLineHeight * FIGURE_TEXT_HEIGHT_RATIO

    /** For a vertical line of text the width stands in for the line height. */
    private fun effectiveLineHeight(rect: Box): Float = if (rect.height > rect.width * FIGURE_TEXT_VERTICAL_ASPECT) rect.width else rect.height

    /**
     * Grows [region] by nearby text blocks that read as figure text (set small or in short
     * lines), over up to [FIGURE_TEXT_PASSES] passes. A block joins only when all of its lines
     * lie within the search bounds and clear of [otherExclusions]; the search does not reach
     * past the caption.
     */
    fun includeFigureText(
        region: Box,
        caption: Box?,
        textBlocks: List<TextBlock>,
        otherExclusions: List<Box> = emptyList(),
        bodyLineHeight: Float? = null,
    ): Box {
        var bounded = region
        // The region is above the caption when the caption's middle is lower; this is null without
        // a caption.
        val aboveCaption = caption?.midY?.let { it < region.midY }
        val taken = HashSet<Int>()
        repeat(FIGURE_TEXT_PASSES) {
            // Bounds are recomputed from the grown region, so text added in the first pass extends
            // the second pass's reach.
            val search = includeFigureTextSearchBounds(caption, aboveCaption, bounded)
            var promoted = false
            textBlocks.forEachIndexed { index, block ->
                if (index !in taken && block.lines.isNotEmpty() && block.lines.all { search.contains(it.rect) && otherExclusions.none { sibling -> sibling.intersects(it.rect) } } && includeFigureTextIsFigureText(bodyLineHeight, block)) {
                    taken += index
                    block.lines.forEach { bounded = bounded.union(it.rect) }
                    promoted = true
                }
            }
            if (!promoted) return bounded
        }
        return bounded
    }

    private fun includeFigureTextSearchBounds(caption: Box?, aboveCaption: Boolean?, bounded: Box): Box {
        val grown = bounded.inset(-FIGURE_TEXT_GUTTER, -FIGURE_TEXT_GUTTER)
        if (caption == null || aboveCaption == null) return grown
        // The bounds never cross the caption's near edge unless the region already reaches past
        // it. Example: region minY 520 and caption maxY 510 grow minY to 496, which is raised to
        // 510.
        return if (aboveCaption) Box(grown.minX, max(grown.minY, minOf(caption.maxY, bounded.minY)), grown.maxX, grown.maxY) else Box(grown.minX, grown.minY, grown.maxX, min(grown.maxY, maxOf(caption.minY, bounded.maxY)))
    }

    /**
     * Takes the upper median for even sizes; the list must be non-empty.
     */
    private fun <T : Comparable<T>> includeFigureTextMedian(values: List<T>): T = values.sorted()[values.size / 2]

    private fun includeFigureTextIsFigureText(bodyLineHeight: Float?, block: TextBlock): Boolean {
        val heights = block.lines.map { line -> effectiveLineHeight(line.rect) }.filter { it > 0f }
        // Height decides first, ignoring zero heights; otherwise a block counts when its median
        // line is at most FIGURE_TEXT_SHORT_LINE_MAX long.
        if (bodyLineHeight != null && heights.isNotEmpty() && includeFigureTextMedian(heights) <= bodyLineHeight * FIGURE_TEXT_HEIGHT_RATIO) return true
        return includeFigureTextMedian(block.lines.map { line -> line.length }) <= FIGURE_TEXT_SHORT_LINE_MAX
    }

    /**
     * Replaces each large box (at least [BACKGROUND_MIN_PAGE_AREA_FRACTION] of the page) that
     * contains at least [BACKGROUND_MIN_ENCLOSED_COUNT] other boxes with the bounds of what it
     * contains, smallest box first. Boxes identical to the outer one are not counted.
     */
    fun shrinkBackgroundBoxes(rects: List<Box>, pageArea: Float): List<Box> {
        if (pageArea <= 0f) return rects
        val minimumArea = pageArea * BACKGROUND_MIN_PAGE_AREA_FRACTION
        val result = rects.toMutableList()
        val candidates = rects.indices.filter { rects[it].area >= minimumArea }.sortedBy { rects[it].area }
        candidates.forEach { index ->
            val outer = rects[index]
            var enclosedCount = 0
            var bounds: Box? = null
            result.forEachIndexed { contentIndex, content ->
                if (contentIndex != index && rects[contentIndex] != outer && outer.contains(rects[contentIndex])) {
                    enclosedCount++
                    bounds = bounds?.union(content) ?: content
                }
            }
            val enclosed = bounds
            // Example: a box covering 10% of the page that encloses five small marks becomes their
            // union; with only three enclosed it stays as drawn.
            if (enclosedCount >= BACKGROUND_MIN_ENCLOSED_COUNT && enclosed != null) result[index] = enclosed
        }
        return result
    }

    /**
     * Merges pairs whose first boxes lie within [CLUSTER_GAP] of each other until nothing
     * changes. Each cluster takes its horizontal extent from the first boxes and its vertical
     * extent from the second ones.
     */
    private fun cluster(items: List<Pair<Box, Box>>): List<Box> {
        // Repeats whole passes until one makes no change, because a merge can bring two earlier
        // groups within reach of each other. Each change removes a group, so the loop ends.
        var groups = items
        var changed = true
        while (changed) {
            changed = false
            val merged = mutableListOf<Pair<Box, Box>>()
            for (item in groups) {
                val index = merged.indexOfFirst { it.first.inset(-CLUSTER_GAP, -CLUSTER_GAP).intersects(item.first) }
                if (index < 0) {
                    merged += item
                } else {
                    merged[index] = (merged[index].first.union(item.first)) to (merged[index].second.union(item.second))
                    changed = true
                }
            }
            groups = merged
        }
        // Width comes from the raw rects and height from the shrunk ones. A shrunk background box
        // still links its neighbours and sets the width, but only its contents set the height.
        return groups.map { (cluster, grown) -> Box(cluster.minX, grown.minY, cluster.maxX, grown.maxY) }
    }

    class TextBlock(val lines: List<TextLine>)
    class TextLine(val rect: Box, val length: Int)

    private const val DIRECTION_SLACK = 24f
    private const val MIN_FRAME_HEIGHT = 24f
    private const val ON_PAGE_SHARE = 0.5f
    private const val OWNED_SLACK = 2f
    private const val PANEL_BAND_SHARE = 0.5f
    private const val BACKGROUND_MIN_PAGE_AREA_FRACTION = 0.04f
    private const val BACKGROUND_MIN_ENCLOSED_COUNT = 4
    private const val FIGURE_TEXT_HEIGHT_RATIO = 0.92f
    private const val FIGURE_TEXT_VERTICAL_ASPECT = 2f
    private const val FIGURE_TEXT_PASSES = 2
    private const val FIGURE_TEXT_GUTTER = 24f
    private const val FIGURE_TEXT_SHORT_LINE_MAX = 8
    private const val TABLE_RULE_SLACK = 3f
    private const val TABLE_CLUSTER_FRAME_SHARE = 0.5f
    private const val RULE_MAX_THICKNESS = 2.5f
    private const val RULE_MIN_WIDTH = 60f
    private const val RULE_SEGMENT_LINE_TOLERANCE = 0.75f
    private const val RULE_SEGMENT_JOIN_GAP = 1.5f
    private const val RULE_ALIGN_TOLERANCE = 14f
    private const val RULE_INSIDE_CLUSTER_MARGIN = 2f
    private const val RULE_MAX_CAPTION_GAP = 40f
    private const val RUNNING_VERTICAL_RULE_MIN_HEIGHT_SHARE = 0.5f
    private const val RUNNING_RULE_MARGIN_SHARE = 0.12f
    private const val RUNNING_RULE_PAGE_SHARE = 0.4f
    private const val RUNNING_RULE_MIN_PAGES = 3
    private const val RUNNING_RULE_FRAME_PARTNER_MIN_GAP = 6f
    private const val RUNNING_RULE_FRAME_PARTNER_MAX_GAP = 40f
    private const val RUNNING_RULE_GRID = 1f
    private const val CAPTION_END_RULE_SHARE = 0.5f
}
