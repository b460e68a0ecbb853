package com.bradania.zotero.observability

/**
 * Accumulates usage counts in memory and reports them to [Analytics] in batches on [flush],
 * instead of sending one event per action.
 */
object UsageMeter {

    /** Coarse bands reported in place of exact values. */
    object Band {
        /**
         * Upper bounds are inclusive: 5 gives "1-5" and 101 gives "100+". Negative values fall
         * into "0".
         */
        fun count(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 20 -> "6-20"
            n <= 100 -> "21-100"
            else -> "100+"
        }

        /** Document length bands. */
        fun pages(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 10 -> "6-10"
            n <= 20 -> "11-20"
            else -> "21+"
        }

        /** Session length. */
        fun seconds(s: Double): String = when {
            // Upper bounds are exclusive here, unlike the Int bands: exactly 30.0 gives "30s-3m".
            s < 30 -> "<30s"
            s < 180 -> "30s-3m"
            s < 900 -> "3m-15m"
            s < 3600 -> "15m-1h"
            else -> "1h+"
        }

        /** Dwell on one web page. */
        fun webPage(s: Double): String = when {
            s < 5 -> "<5s"
            s < 30 -> "5-30s"
            s < 120 -> "30s-2m"
            else -> "2m+"
        }

        /** Durations in milliseconds. */
        fun millis(ms: Long): String = when {
            // Exactly 500 ms gives "0.5-1s".
            ms < 500 -> "<0.5s"
            ms < 1000 -> "0.5-1s"
            ms < 2000 -> "1-2s"
            ms < 5000 -> "2-5s"
            ms < 10000 -> "5-10s"
            else -> "10s+"
        }

        /** Library size. */
        fun library(n: Int): String = when {
            n < 1 -> "0"
            n <= 5 -> "1-5"
            n <= 20 -> "6-20"
            n <= 100 -> "21-100"
            n <= 500 -> "101-500"
            else -> "500+"
        }

        /** Number of groups. */
        fun groups(n: Int): String = when {
            n < 1 -> "0"
            n == 1 -> "1"
            else -> "2+"
        }

        /** Number of accounts. */
        fun accounts(n: Int): String = when {
            n < 1 -> "0"
            n == 1 -> "1"
            n == 2 -> "2"
            else -> "3+"
        }

        /** Installation age in whole days; `unknown` when no age is available. Negative ages count as zero. */
        fun installAge(elapsedMillis: Long?): String {
            if (elapsedMillis == null) return "unknown"
            // A day is 86,400,000 ms, and the division truncates. For example, 172,799,999 ms is 1
            // day, giving "1d", while 172,800,000 ms gives "2-7d".
            val days = (elapsedMillis.coerceAtLeast(0L) / (24L * 60L * 60L * 1000L))
            return when {
                days < 1 -> "0d"
                days < 2 -> "1d"
                days <= 7 -> "2-7d"
                days <= 30 -> "8-30d"
                days <= 90 -> "31-90d"
                else -> "90d+"
            }
        }
    }

    /** Ink strokes are counted per surface; PDF and Reading strokes never share a count. */
    private var pdfStrokes = 0
    private var readingStrokes = 0
    private var figurePins = 0

    enum class InkSurface { PDF, READING }

    fun inkStroke(surface: InkSurface) {
        // Only the increment is locked. The milestone call runs after the lock is released, on
        // every stroke.
        synchronized(this) {
            when (surface) {
                InkSurface.PDF -> pdfStrokes++
                InkSurface.READING -> readingStrokes++
            }
        }
        Milestones.reach(Milestones.Step.FIRST_INK)
    }

    /** Counts a pinned figure; pins made while a split is open also count toward that split session. */
    @Synchronized
    fun figurePinned() {
        // Pins are counted in the total whether or not a split session is open.
        figurePins++
        if (splitStartedAt != null) splitPins++
    }

    /** Start of the open split session, or null when none is open, and the pins made during it. */
    private var splitStartedAt: Long? = null
    private var splitPins = 0

    /** Starts a split session unless one is already open. */
    fun splitOpened() {
        synchronized(this) {
            // This return leaves splitOpened entirely. A second open keeps the original start time
            // and pins, and does not reach the milestone again.
            if (splitStartedAt != null) return
            splitStartedAt = System.currentTimeMillis()
            splitPins = 0
        }
        // Reached outside the meter's lock.
        Milestones.reach(Milestones.Step.FIRST_SPLIT)
    }

    @Synchronized
    internal fun forgetSplitForTests() {
        splitStartedAt = null
        splitPins = 0
    }

    /** Ends the open split session, if any, and reports its length and pin count. */
    fun splitClosed(sameDocument: Boolean, direction: Analytics.SplitDirection? = null) {
        val started: Long
        val pins: Int
        synchronized(this) {
            // If no session is open, nothing is reported.
            val s = splitStartedAt ?: return
            started = s
            splitStartedAt = null
            pins = splitPins
            splitPins = 0
        }
        // Reported outside the lock, using values already taken and reset.
        Analytics.workbenchSplitSession(
            System.currentTimeMillis() - started,
            sameDocument,
            pins,
            direction,
        )
    }

    /** Command use counts keyed by (action, via); [remappedActions] holds actions used through a remapped binding. */
    private val commands = LinkedHashMap<Pair<String, Analytics.CommandVia>, Int>()
    private val remappedActions = HashSet<String>()

    @Synchronized
    fun commandUsed(
        action: String,
        via: Analytics.CommandVia,
        remapped: Boolean = false,
    ) {
        // The same action used through different vias is counted separately.
        commands[action to via] = (commands[action to via] ?: 0) + 1
        // Remapping is recorded per action, not per via. In flush, every via entry for that action
        // is reported as remapped.
        if (remapped) remappedActions += action
    }

    /**
     * Emit what accumulated since the last flush, then reset. Zero-valued counts are not reported.
     */
    fun flush() {
        val pdf: Int; val reading: Int; val pins: Int
        val commandSnapshot: List<Pair<Pair<String, Analytics.CommandVia>, Int>>
        val owned: Set<String>
        // Reading and resetting happen under one lock, so each use is sent at most once. The
        // Analytics calls run after the lock is released.
        synchronized(this) {
            pdf = pdfStrokes; reading = readingStrokes; pins = figurePins
            pdfStrokes = 0; readingStrokes = 0; figurePins = 0
            // LinkedHashMap order means commands are reported in the order they were first used.
            commandSnapshot = commands.entries.map { it.key to it.value }
            owned = remappedActions.toSet()
            commands.clear(); remappedActions.clear()
        }
        // Sent when either surface has strokes, and both counts go in one event.
        if (pdf > 0 || reading > 0) Analytics.inkStrokes(pdf, reading)
        if (pins > 0) Analytics.figurePins(pins)
        for ((key, count) in commandSnapshot) {
            Analytics.commandUsed(key.first, key.second, count, key.first in owned)
        }
    }

}
