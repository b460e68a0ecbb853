package com.bradania.zotero.reading

import com.bradania.zotero.observability.Analytics

import java.util.concurrent.CancellationException

/**
 * Maps the extractor's outcome to one shape: the text-layer finding and the
 * analytics reason, decided together so the two can never disagree about what
 * went wrong.
 */
internal object ReadingRefusal {

    const val PRESENT = "present"
    const val NONE = "none"
    const val UNKNOWN = "unknown"

    /** A block-level refusal; a document without a text layer reads as a scan. */
    fun blocks(textLayer: String): Shape = Shape(
        textLayer = textLayer,
        reason = if (textLayer == NONE) Analytics.ReadingUnavailableReason.SCANNED
        else Analytics.ReadingUnavailableReason.BLOCKS,
    )

    /**
     * The structural layer itself failed. Without pages nothing is known;
     * otherwise the text layer only counts as missing when the extractor said
     * so, and any other failure leaves it present.
     */
    fun structure(error: Throwable, pageCount: Int?): Shape = when {
        // Checked before the error type, so even a NoTextLayer failure with no pages reads as
        // UNREADABLE with an UNKNOWN text layer.
        pageCount == null || pageCount <= 0 -> Shape(
            textLayer = UNKNOWN,
            reason = Analytics.ReadingUnavailableReason.UNREADABLE,
        )
        error is AstExtractor.NoTextLayer -> Shape(
            textLayer = NONE,
            reason = Analytics.ReadingUnavailableReason.SCANNED,
        )
        else -> Shape(
            textLayer = PRESENT,
            reason = Analytics.ReadingUnavailableReason.STRUCTURE,
        )
    }

    const val TEXT_PROBE_PAGES = 10

    /** A readable body rarely yields fewer than this from a page that has one at all. */
    private const val BODY_TEXT_CHARACTERS = 40

    /**
     * How much text the first pages actually carry.
     *
     * A probe that could not look is not a finding, so any failed probe turns
     * an empty result into [UNKNOWN] instead of [NONE].
     */
    suspend fun textLayer(
        pageCount: Int,
        visibleCharacters: suspend (pageIndex: Int) -> Int,
    ): String {
        if (pageCount <= 0) return UNKNOWN
        // At most TEXT_PROBE_PAGES pages are probed: a 3-page document probes pages 0 to 2, and a
        // 50-page one probes pages 0 to 9.
        val last = minOf(pageCount, TEXT_PROBE_PAGES)
        var unmeasured = false
        for (index in 0 until last) {
            val count = try {
                visibleCharacters(index)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops, instead of being
                // counted as an unmeasured page.
                throw cancelled
            } catch (_: Throwable) {
                null
            }
            if (count == null) {
                unmeasured = true
                continue
            }
            // One page with 40 or more visible characters settles PRESENT, even if earlier probes
            // failed or later ones would.
            if (count >= BODY_TEXT_CHARACTERS) return PRESENT
        }
        // Every probe looked and found nothing: that is a finding. Had any
        // probe failed, silence is not one.
        return if (unmeasured) UNKNOWN else NONE
    }

    /** The metadata fields and the analytics reason, moving together. */
    data class Shape(val textLayer: String, val reason: Analytics.ReadingUnavailableReason)
}
