package com.bradania.zotero.rename

/**
 * The rename-specific slice of the diagnostics: configuration (template tokens, lookup mode,
 * watch-folder mode) and the rolling attempt/outcome counters.
 *
 * Every attempt increments counters and emits one structured line naming which identifier
 * source matched and which source resolved it. Counters live in [Counters]; log lines go
 * through the injected [log].
 */
public class PaperRenameDiagnostics(
    private val counters: Counters,
    private val log: (String) -> Unit,
) {
    /** Minimal counter-store surface. */
    public interface Counters {
        public fun get(key: String): Int
        public fun add(key: String, delta: Int)
        public fun remove(key: String)
    }

    /** A plain in-memory [Counters]. */
    public class InMemoryCounters : Counters {
        private val values = HashMap<String, Int>()
        override fun get(key: String): Int = values[key] ?: 0
        /**
         * A missing key reads as 0, so the first add stores the delta itself.
         */
        override fun add(key: String, delta: Int) { values[key] = get(key) + delta }
        override fun remove(key: String) { values.remove(key) }
    }

    /** The outcome of one rename attempt, as the [PaperRenameService.Report] sees it. */
    public enum class Outcome(public val rawValue: String) {
        /** A new filename resolved. */
        RENAMED("renamed"),
        /** Resolved, but the new name equals the current one. */
        UNCHANGED("unchanged"),
        /** No filename could be produced. */
        UNIDENTIFIED("unidentified"),
    }

    /** One completed attempt: bump the counters and emit the structured line. */
    public fun record(
        matched: PaperIdentifiers.Source?,
        resolved: PaperMetadataResolver.Source?,
        outcome: Outcome,
        elapsedMs: Long,
    ) {
        // Attempts are bumped for every outcome. While only record() touches these four keys,
        // attempts equals renamed + unchanged + unidentified. Move failures and scan skips sit
        // outside that sum.
        bump(ATTEMPTS_KEY)
        when (outcome) {
            Outcome.RENAMED -> bump(RENAMED_KEY)
            Outcome.UNCHANGED -> bump(UNCHANGED_KEY)
            Outcome.UNIDENTIFIED -> bump(UNIDENTIFIED_KEY)
        }
        log(
            // Only the source kinds are logged, never identifiers or titles.
            "[rename] matched=${matched?.rawValue ?: "none"} " +
                "resolved=${resolved?.rawValue ?: "none"} " +
                "outcome=${outcome.rawValue} ms=$elapsedMs",
        )
    }

    /** A rename whose file move failed. */
    public fun recordMoveFailure(error: Throwable) {
        bump(MOVE_FAILURES_KEY)
        // Only the exception's class name is logged, never its message.
        log("[rename] ! move failed · error=${error.javaClass.simpleName}")
    }

    /** Adds skipped files from a scan; non-positive counts are ignored. */
    public fun recordScanSkips(count: Int) {
        // Zero or negative counts return early, so this path never lowers the scan-skip counter.
        if (count <= 0) return
        counters.add(SCAN_SKIPS_KEY, count)
    }

    /**
     * The [PaperRenameService.Report] to wire the service with — classifying a null-filename
     * outcome as unidentified, anything else by whether it changed the name.
     */
    public fun asReport(): PaperRenameService.Report =
        PaperRenameService.Report { matched, resolved, outcome, elapsedMs ->
            record(
                matched, resolved,
                when {
                    // The null check must come first. A null filename classifies as unidentified
                    // whatever the unchanged flag says.
                    outcome.filename == null -> Outcome.UNIDENTIFIED
                    outcome.unchanged -> Outcome.UNCHANGED
                    else -> Outcome.RENAMED
                },
                elapsedMs,
            )
        }

    /**
     * The rename section of the exported report: the configuration, the given watch-folder
     * mode, and the rolling counters.
     */
    public fun reportLines(settings: PaperRenameSettings, watchFolderMode: String): List<String> {
        val tokens = PaperFilenameTemplate(settings.template).tokens.map { it.rawValue }
        return listOf(
            "— rename —",
            "template tokens: " + (if (tokens.isEmpty()) "none" else tokens.joinToString(", ")),
            "network lookup: ${settings.networkLookup}",
            "ascii only: ${settings.asciiOnly}",
            "watch folder mode: $watchFolderMode",
            "attempts: ${counters.get(ATTEMPTS_KEY)} (renamed ${counters.get(RENAMED_KEY)} · " +
                "unchanged ${counters.get(UNCHANGED_KEY)} · unidentified ${counters.get(UNIDENTIFIED_KEY)})",
            "move failures: ${counters.get(MOVE_FAILURES_KEY)}",
            "scan skips: ${counters.get(SCAN_SKIPS_KEY)}",
        )
    }

    /** Clear the rolling counters. */
    public fun resetCounters() {
        // Removing rather than zeroing relies on get() reading an absent key as 0, as
        // InMemoryCounters does, so the report shows 0 after a reset.
        for (key in ALL_KEYS) counters.remove(key)
    }

    private fun bump(key: String) = counters.add(key, 1)

    public companion object {
        private const val ATTEMPTS_KEY = "bradania.rename.diag.attempts"
        private const val RENAMED_KEY = "bradania.rename.diag.renamed"
        private const val UNCHANGED_KEY = "bradania.rename.diag.unchanged"
        private const val UNIDENTIFIED_KEY = "bradania.rename.diag.unidentified"
        private const val MOVE_FAILURES_KEY = "bradania.rename.diag.moveFailures"
        private const val SCAN_SKIPS_KEY = "bradania.rename.diag.scanSkips"

        // resetCounters clears only the keys listed here, so a new counter key must be added here
        // too.
        private val ALL_KEYS = listOf(
            ATTEMPTS_KEY, RENAMED_KEY, UNCHANGED_KEY, UNIDENTIFIED_KEY,
            MOVE_FAILURES_KEY, SCAN_SKIPS_KEY,
        )
    }
}
