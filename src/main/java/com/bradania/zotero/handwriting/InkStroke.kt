package com.bradania.zotero.handwriting

/** One pen stroke: an ordered run of samples. */
data class InkStroke(
    val id: String,
    val samples: List<InkSample>,
    /** Stroke width. */
    val width: Float = 0f,
) {
    /** Axis-aligned bounds, widened by the stroke width. */
    val bounds: InkBox by lazy {
        // Negative inset grows each side by half the width, so width 4 adds 2 per side.
        InkBox.of(samples).inset(-width / 2f, -width / 2f)
    }

    fun translated(dx: Float, dy: Float): InkStroke =
        InkStroke(id, samples.map { InkSample(it.x + dx, it.y + dy, it.t) }, width)
}
