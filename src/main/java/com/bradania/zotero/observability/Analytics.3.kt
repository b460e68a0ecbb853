package com.bradania.zotero.observability

import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.reading.LayoutFingerprint
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import java.io.IOException
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Anonymous usage signals. Parameters carry stable wire words and banded numbers only; a
 * `Double` rides only where there's a measured value (durations).
 */
object Analytics {
    /** A bare DOI, optionally prefixed with `doi:` or a doi.org URL. */
    private val DOI_QUERY = Regex("^(doi:\\s*|https?://(dx\\.)?doi\\.org/)?10\\.\\d{4,9}/\\S+$", RegexOption.IGNORE_CASE)

    /** Which rung resolved a linked file. */
    enum class LinkedVia(val wire: String) { RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix"), MANUAL("manual") }

    /** A linked-file resolve's outcome. */
    enum class LinkedOutcome(val wire: String) { OK("ok"), NOT_FOUND("not_found"), NO_BASE("no_base"), UNSAFE("unsafe"), NO_PERMISSION("no_permission"), UNREADABLE("unreadable") }

    /** The linked-file base's provider family (never a path). */
    enum class LinkedProvider(val wire: String) { DROPBOX("dropbox"), GDRIVE("gdrive"), ONEDRIVE("onedrive"), ICLOUD("icloud"), BOX("box"), LOCAL("local"), OTHER("other") }

    /** Record a linked-file resolve: the [outcome] and, when known, which rung resolved it. */
    fun linkedFileResolved(outcome: LinkedOutcome, via: LinkedVia? = null) {
        signal(
            "LinkedFile.resolved",
            buildMap {
                put(K.OUTCOME, outcome.wire)
                // Optional values are left out of the map when unknown rather than sent empty.
                if (via != null) put(K.VIA, via.wire)
            },
        )
    }

    /** The linked-file base was picked, tagged by [provider] (never a path). */
    fun linkedFileBaseChosen(provider: LinkedProvider) {
        signal("LinkedFile.baseChosen", mapOf(K.PROVIDER to provider.wire))
    }

    /** Whether the bytes came over WebDAV or the ZFS fallback. */
    enum class WebDavVia(val wire: String) { WEBDAV("webdav"), ZFS_FALLBACK("zfs_fallback") }

    /** Outcome of a WebDAV download. */
    enum class WebDavDownload(val wire: String) { OK("ok"), NOT_ON_SERVER("not_on_server"), AUTH("auth"), INVALID_ZIP("invalid_zip"), HASH_MISMATCH("hash_mismatch"), RATE_LIMITED("rate_limited"), NETWORK("network"), OTHER("other") }

    /** Outcome of a WebDAV upload. */
    enum class WebDavUpload(val wire: String) { OK("ok"), AUTH("auth"), INSUFFICIENT_STORAGE("insufficient_storage"), TOO_LARGE("too_large"), RATE_LIMITED("rate_limited"), NETWORK("network"), KEPT_THEIRS("kept_theirs"), OTHER("other") }

    /** What a WebDAV upload carried. */
    enum class WebDavUploadKind(val wire: String) { PDF("pdf"), SIDECAR("sidecar") }

    /** Record a WebDAV verify result, tagged by [serverKind] so a misconfiguration correlates to the server type. */
    fun webDavVerified(outcome: ServerCheck.Outcome, serverKind: ServerKind, createdDir: Boolean = false) {
        signal("WebDAV.verified", buildMap {
            // "created_dir" marks a verified check that also created the missing base dir.
            put(K.OUTCOME, if (createdDir && outcome.verified) "created_dir" else outcome.wire)
            put(K.SERVER_KIND, serverKind.wire)
        })
    }

    /** Record a WebDAV download: the [outcome], the banded size when known, and the route taken. */
    fun webDavDownloaded(outcome: WebDavDownload, bytes: Long? = null, via: WebDavVia? = null) {
        signal("WebDAV.downloaded", buildMap {
            put(K.OUTCOME, outcome.wire)
            // The size is banded, so the exact byte count never enters the parameters.
            if (bytes != null) put(K.SIZE, bytesBand(bytes))
            if (via != null) put(K.VIA, via.wire)
        })
    }

    /** Record a WebDAV upload: what was sent, how it ended, at which [stage], and its banded size. */
    fun webDavUploaded(outcome: WebDavUpload, stage: String, bytes: Long, kind: WebDavUploadKind = WebDavUploadKind.PDF) {
        signal(
            "WebDAV.uploaded",
            mapOf(
                K.KIND to kind.wire,
                K.OUTCOME to outcome.wire,
                K.STAGE to stage,
                K.SIZE to bytesBand(bytes),
            ),
        )
    }

    /** A WebDAV setup hint was shown; [tapped] whether the user followed it, [banner] when it came from the banner. */
    fun webDavHinted(tapped: Boolean, banner: Boolean = false) {
        signal("WebDAV.hinted", buildMap {
            put(K.TAPPED, tapped.flag())
            if (banner) put(K.FROM, "banner")
        })
    }

    /** Classify a failed WebDAV download into its wire outcome. */
    fun webDavDownloadOutcome(error: Throwable): WebDavDownload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            // The download enum has no storage band, so a verify failure for storage falls through
            // to OTHER.
            ServerCheck.Outcome.AUTH -> WebDavDownload.AUTH
            ServerCheck.Outcome.UNREACHABLE -> WebDavDownload.NETWORK
            else -> WebDavDownload.OTHER
        }
        is WebDavError.Auth -> WebDavDownload.AUTH
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip -> WebDavDownload.INVALID_ZIP
        is WebDavError.HashMismatch -> WebDavDownload.HASH_MISMATCH
        is WebDavError.RateLimited -> WebDavDownload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavDownload.NETWORK
        else -> WebDavDownload.OTHER
    }

    /** Classify a failed WebDAV upload into its wire outcome. */
    fun webDavUploadOutcome(error: Throwable): WebDavUpload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            // A verify failure is mapped by its check outcome; uploads keep INSUFFICIENT_STORAGE
            // here because the upload enum has that band.
            ServerCheck.Outcome.AUTH -> WebDavUpload.AUTH
            ServerCheck.Outcome.UNREACHABLE -> WebDavUpload.NETWORK
            ServerCheck.Outcome.INSUFFICIENT_STORAGE -> WebDavUpload.INSUFFICIENT_STORAGE
            else -> WebDavUpload.OTHER
        }
        is WebDavError.Auth -> WebDavUpload.AUTH
        is WebDavError.InsufficientStorage -> WebDavUpload.INSUFFICIENT_STORAGE
        is WebDavError.TooLarge -> WebDavUpload.TOO_LARGE
        is WebDavError.RateLimited, is ZoteroRateLimitedException -> WebDavUpload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavUpload.NETWORK
        else -> WebDavUpload.OTHER
    }

    /**
     * Structure extraction finished: [success], the banded [pageBand], the page-text [source] and
     * the [trigger] that started it. [durationMs] also rides as [signal]'s `floatValue`.
     */
    fun astBuilt(
        success: Boolean,
        pageBand: String,
        durationMs: Long,
        source: String,
        trigger: String = "open",
    ) {
        signal("Structure.built", buildMap {
            // Booleans go on the wire as "1" or "0", matching same_document and sectioned.
            put(K.SUCCESS, if (success) "1" else "0")
            put(K.PAGES, pageBand)
            // The exact millisecond count is sent as a string next to its band, and the same value
            // rides as the float value below.
            put(K.DURATION_MS, durationMs.toString())
            put(K.DURATION, UsageMeter.Band.millis(durationMs))
            put(K.SOURCE, source)
            put(K.TRIGGER, trigger)
        }, durationMs.toDouble())
    }

    /** OCR finished: its [outcome], pages banded, and [durationMs] also riding as [signal]'s `floatValue`. */
    fun ocrBuilt(outcome: String, pageBand: String, durationMs: Long) {
        signal(
            "OCR.built",
            mapOf(
                K.OUTCOME to outcome,
                K.PAGES to pageBand,
                K.DURATION_MS to durationMs.toString(),
                K.DURATION to UsageMeter.Band.millis(durationMs),
            ),
            durationMs.toDouble(),
        )
    }

    /** Why Reading Mode has nothing to show for a paper. */
    enum class ReadingUnavailableReason(val wire: String) { SCANNED("scanned"), UNREADABLE("unreadable"), STRUCTURE("structure"), BLOCKS("blocks") }

    /** Reading Mode is unavailable for the open paper: the [stage] it failed at, the paper's size, the layers present and the [reason]. */
    fun readingModeUnavailable(stage: String, pageBand: String, source: String, textLayer: String, reason: ReadingUnavailableReason) {
        signal("ReadingMode.unavailable", mapOf(
            K.STAGE to stage,
            K.PAGES to pageBand,
            K.SOURCE to source,
            K.TEXT_LAYER to textLayer,
            K.REASON to reason.wire,
        ))
    }

    /** A passage was translated on [surface] by [engine]; the passage text never enters the parameters. */
    fun translationRan(surface: TranslationSurface, engine: TranslationEngine) {
        signal(
            "Translation.ran",
            buildMap {
                put(K.SURFACE, surface.wire)
                put(K.ENGINE, engine.wire)
            },
        )
    }

    /** A split-screen session ended: its banded duration, whether both sides showed the same document, the banded figure pins and the split [direction]. */
    fun workbenchSplitSession(
        durationMs: Long,
        sameDocument: Boolean,
        figurePins: Int,
        direction: SplitDirection? = null,
    ) {
        signal(
            "Workbench.split",
            buildMap {
                // Milliseconds become fractional seconds before banding, e.g. 90_500 ms is 90.5 s.
                put(K.DURATION, UsageMeter.Band.seconds(durationMs / 1000.0))
                put(K.SAME_DOCUMENT, if (sameDocument) "1" else "0")
                put(K.FIGURE_PINS, UsageMeter.Band.count(figurePins))
                if (direction != null) put(K.DIRECTION, direction.wire)
            },
        )
    }

    /** Figure pins in use, banded. */
    fun figurePins(count: Int) {
        signal("Workbench.figurePins", mapOf(K.COUNT to UsageMeter.Band.count(count)))
    }

    /**
     * Ink strokes drawn: [pdf] = strokes on the PDF, [reading] = strokes in Reading Mode, plus the
     * share drawn in Reading Mode as a whole percentage.
     */
    fun inkStrokes(pdf: Int, reading: Int) {
        signal(
            "Ink.strokes",
            mapOf(
                K.PDF to UsageMeter.Band.count(pdf),
                K.READING to UsageMeter.Band.count(reading),
                K.READING_PCT to ((reading * 100) / Math.max(1, pdf + reading)).toString(),
            ),
        )
    }

    /** Notes were exported: the banded [count] and whether the export was [sectioned]. Counts toward the first-export milestone. */
    fun notesExported(count: Int, sectioned: Boolean) {
        signal("Export.notes", mapOf(K.COUNT to UsageMeter.Band.count(count), K.SECTIONED to if (sectioned) "1" else "0"))
        // Both file export and sending to Zotero reach the same first-export milestone.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** Notes were sent to Zotero, banded [count] only. Counts toward the first-export milestone. */
    fun notesSentToZotero(count: Int) {
        signal("Export.zoteroNote", mapOf(K.COUNT to UsageMeter.Band.count(count)))
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** A pencil gesture triggered [action]. */
    fun pencilGesture(action: PencilGesture) {
        signal("Pencil.gesture", mapOf(K.ACTION to action.wire))
    }

    /** A reading session ended: banded duration, the sorted set of [modes] used, banded searches and figure pins, plus the [tally] parameters when present. */
    fun readingSession(durationMs: Long, modes: Set<String>, searches: Int, figurePins: Int, tally: ReadingTally? = null) {
        signal("Reading.session", buildMap {
            put(K.DURATION, UsageMeter.Band.seconds(durationMs / 1000.0))
            // Sorting makes the same set always produce the same string whatever its iteration
            // order, e.g. {"reading", "pdf"} gives "pdf+reading". An empty set sends "none"
            // instead of an empty value.
            put(K.MODES, modes.sorted().joinToString("+").ifEmpty { "none" })
            put(K.SEARCHES, UsageMeter.Band.count(searches))
            put(K.FIGURE_PINS, UsageMeter.Band.count(figurePins))
            // Tally parameters are added last, so a tally key equal to one of the keys above
            // replaces that value.
            if (tally != null) putAll(tally.parameters())
        })
    }

    /** Send a paper's layout fingerprint. */
    fun layoutFingerprint(fingerprint: LayoutFingerprint) {
        // The fingerprint supplies its own parameter map, which is sent as is.
        signal("Reading.layoutFingerprint", fingerprint.signalParameters)
    }

    /** A plain search in [scope]. */
    fun search(scope: String, words: Int, hits: Int) {
        sendSearch(Search.plain(scope, words, hits))
    }

    /** A search inside one paper, on [surface]. */
    fun searchInPaper(words: Int, hits: Int, surface: Surface, scope: String = "reader") {
        sendSearch(Search.inPaper(words, hits, surface, scope))
    }

    /** A search across papers, with hits split [byKind]. */
    fun searchCrossPaper(scope: String, words: Int, hits: Int, byKind: CrossPaperHits = CrossPaperHits()) {
        sendSearch(Search.crossPaper(scope, words, hits, byKind))
    }

    /** A library search, tagged with the [field] the query targeted. */
    fun searchLibraryField(words: Int, hits: Int, field: SearchField) {
        sendSearch(Search.libraryField(words, hits, field))
    }

    private fun sendSearch(search: Pair<String, Map<String, String>>) {
        // All four search entry points go through here, so every search sends its signal and then
        // reaches the first-search milestone.
        signal(search)
        Milestones.reach(Milestones.Step.FIRST_SEARCH)
    }

    /** Band a query's word count. */
    fun wordsBand(words: Int): String = when {
        // Zero and negative counts also band as "1"; an empty or blank query has a word count of
        // 0.
        words <= 1 -> "1"
        words <= 3 -> "2-3"
        else -> "4+"
    }

    /** Number of whitespace-separated words in [query]. */
    fun wordCount(query: String): Int =
        query.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

    /** Which field a library query targets: `#tag`, a bare DOI, or plain text. */
    fun searchField(query: String): SearchField {
        // DOI_QUERY is anchored at both ends and \S+ rejects whitespace, so surrounding spaces
        // must go before matching. Trimming also lets a leading "#" after spaces still count as a
        // tag.
        val trimmed = query.trim()
        return when {
            // The tag test runs first, so "#10.1000/x" is a TAG, not a DOI.
            trimmed.startsWith("#") -> SearchField.TAG
            DOI_QUERY.matches(trimmed) -> SearchField.DOI
            else -> SearchField.TEXT
        }
    }
}

/** Signal parameter keys; plain strings because they are part of the wire format. */
internal object K {
    /**
     * These values are the parameter names on the wire; changing one changes what is reported, not
     * just the Kotlin name. serverKind is camelCase while the other keys are snake_case, and each
     * must keep its exact spelling.
     */
    const val PROVIDER = "provider"
    const val SERVER_KIND = "serverKind"

    const val VIA = "via"
    const val STAGE = "stage"
    const val KIND = "kind"
    const val OUTCOME = "outcome"
    const val SIZE = "size"

    const val SUCCESS = "success"
    const val TEXT_LAYER = "text_layer"
    const val SOURCE = "source"
    const val FROM = "from"
    const val REASON = "reason"
    const val SURFACE = "surface"

    const val ENGINE = "engine"
    const val DIRECTION = "direction"
    const val TAPPED = "tapped"
    const val COUNT = "count"
    const val DURATION = "duration"

    const val READING_PCT = "reading_pct"
    const val PAGES = "pages"
    const val SAME_DOCUMENT = "same_document"

    const val READING = "reading"
    const val DURATION_MS = "duration_ms"
    const val TRIGGER = "trigger"
    const val PDF = "pdf"

    const val FIGURE_PINS = "figure_pins"
    const val SECTIONED = "sectioned"
    const val ACTION = "action"
    const val MODES = "modes"
    const val SEARCHES = "searches"
}
