package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.translation.TranslationSourceLanguage
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every function returns a new value and leaves the State passed in as it was.
 */
object ReadingGuide {
    /** Longest stored own words for a field. */
    const val OWN_WORDS_LIMIT = 200

    /** Longest stored summary. */
    const val SUMMARY_LIMIT = 280

    /**
     * A role tag is this prefix followed by the field's key.
     */
    const val ROLE_TAG_PREFIX = "bradania.role."

    /** Stand-in for a missing timestamp in stored JSON. */
    val DISTANT_PAST: Instant = Instant.parse("0001-01-01T00:00:00Z")

    /**
     * Enter the walkthrough. Idempotent: a second call only reopens it and touches
     * [State.updatedAt]; the [Event.Started] event fires once.
     */
    fun start(state: State, now: Instant): Change =
        state.copy(closedAt = null, updatedAt = now).let { draft ->
            if (draft.startedAt != null) {
                // An earlier start keeps its startedAt and fires nothing, but closedAt is still
                // cleared.
                Change(draft, emptyList())
            } else {
                Change(
                    draft.copy(startedAt = now),
                    listOf(Event.Started),
                )
            }
        }

    // -----------------------------------------------------------------------
    // Motion
    // -----------------------------------------------------------------------

    /**
     * Advance the walkthrough by one step.
     *
     * On the figure-links step, each related figure is a step of its own. Crossing a pass
     * boundary, or moving to [Step.DONE], completes the pass being left.
     */
    fun advance(state: State, figureCount: Int, now: Instant): Change {
        // Advancing starts or reopens the walkthrough, so Started can come before the other
        // events.
        val started = start(state, now)
        var working = started.state.copy(updatedAt = now)
        val events = ArrayList<Event>().apply { addAll(started.events) }

        // On the figure-links step each related figure takes one advance before the step is left.
        // With figureCount 3, figureIndex goes 0, 1, 2, and the advance from 2 moves on. An index
        // at or past figureCount, or a count of 0, moves on at once.
        if (working.step == Step.FIGURE_LINKS && working.figureIndex + 1 < figureCount) {
            return Change(working.copy(figureIndex = working.figureIndex + 1), events)
        }

        // At DONE there is no next step, so the step is kept and no pass is completed again. Only
        // the start events, if any, come back.
        val next = working.step.next ?: return Change(working, events)

        // A paper without related figures passes over the figure-links step.
        val landing = if (next == Step.FIGURE_LINKS && figureCount == 0) next.next ?: next else next

        // Crossing a pass boundary, or reaching the end, settles the pass being left.
        if (landing.pass != working.step.pass || landing == Step.DONE) {
            // Leaving SUMMARY completes pass 1, even when FIGURE_LINKS is skipped and FIVE_ITEMS
            // is the landing. Leaving METHODS for DONE completes pass 3, though both steps are in
            // pass 3.
            val done = complete(working.step.pass, working)
            working = done.state
            events.addAll(done.events)
        }

        val landed = working.copy(step = landing)
        // Landing on the figure-links step always begins at its first figure.
        return Change(if (landing == Step.FIGURE_LINKS) landed.copy(figureIndex = 0) else landed, events)
    }

    /**
     * Move to the first step of a pass (clamped to 1..3). Jumping completes no pass.
     */
    fun go(toPass: Int, state: State, now: Instant): Change {
        // Jumping also starts or reopens the walkthrough. Pass 3 lands on METHODS, because first
        // never returns DONE.
        val started = start(state, now)
        return Change(
            started.state.copy(
                step = Step.first(toPass.coerceIn(1, 3)),
                figureIndex = 0,
                updatedAt = now,
            ),
            started.events,
        )
    }

    /**
     * Each pass is added once, with its event fired once, and the list is kept in ascending order.
     */
    private fun complete(pass: Int, state: State): Change =
        if (state.completedPasses.contains(pass)) {
            Change(state, emptyList())
        } else {
            Change(
                state.copy(completedPasses = (state.completedPasses + pass).sorted()),
                listOf(Event.PassCompleted(pass)),
            )
        }

    // -----------------------------------------------------------------------
    // Summary and finds
    // -----------------------------------------------------------------------

    fun setSummary(text: String, state: State, now: Instant): State {
        // Text that is only whitespace clears both the summary and its time. The limit applies to
        // the trimmed text.
        val trimmed = text.trim()
        return state.copy(
            summary = trimmed.ifEmpty { null }?.take(SUMMARY_LIMIT),
            summaryAt = trimmed.ifEmpty { null }?.let { now },
            updatedAt = now,
        )
    }

    /**
     * Record that a field has been found at the given level.
     *
     * Calling it again replaces the annotation and the level. Finding the last missing field
     * marks the paper as read.
     */
    fun recordFound(field: PaperCardField, annotationID: String, level: CheckLevel, state: State, now: Instant): Change {
        val started = start(state, now)
        val working = started.state.copy(
            found = started.state.found + (field.key to Found(annotationID, level, now)),
            updatedAt = now,
        )
        val events = ArrayList<Event>().apply { addAll(started.events) }
        // This fires on every call, including when an earlier find is replaced.
        events += Event.FoundItem(field, level)

        // Only known fields are counted, so a stored key for an unknown field never helps mark the
        // paper as read. Since readAt is checked first, Read fires once, and readAt is never
        // cleared here.
        return if (working.readAt == null && working.foundCount == PaperCardField.entries.size) {
            val read = working.copy(readAt = now)
            Change(read, events + Event.Read)
        } else {
            Change(working, events)
        }
    }

    /**
     * Forget finds whose annotation no longer exists. Returns `null` when nothing changed.
     */
    fun forgetMissing(state: State, liveAnnotationIDs: Set<String>, now: Instant): State? {
        // This leaves readAt as it was, so a paper stays read after its finds are forgotten.
        val kept = state.found.filterValues { it.annotationID in liveAnnotationIDs }
        if (kept.size == state.found.size) return null
        return state.copy(found = kept, updatedAt = now)
    }

    // -----------------------------------------------------------------------
    // Own words
    // -----------------------------------------------------------------------

    /**
     * Store the reader's own words for a field, truncated to [OWN_WORDS_LIMIT].
     * Returns `null` for blank text.
     */
    fun setOwnWords(text: String, field: PaperCardField, state: State, now: Instant): State? {
        // Blank input changes nothing, and any stored words are kept. Trimming comes before
        // truncation, so the limit counts the trimmed characters.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        val current = state.item(field) ?: Item()
        // comparedAt is kept, so replacing the words does not reset the comparison.
        val draft = current.copy(
            ownWords = trimmed.take(OWN_WORDS_LIMIT),
            ownWordsMode = OwnWordsMode.TEXT,
            ownWordsAt = now,
        )
        return state.copy(items = state.items + (field.key to draft), updatedAt = now)
    }

    /**
     * Record that the words were written down by hand elsewhere. Any typed words already
     * stored are kept.
     */
    fun chooseHandwriting(field: PaperCardField, state: State, now: Instant): State {
        val current = state.item(field) ?: Item()
        val draft = current.copy(
            ownWordsMode = OwnWordsMode.HANDWRITING,
            ownWordsAt = now,
        )
        return state.copy(items = state.items + (field.key to draft), updatedAt = now)
    }

    /**
     * Record when the reader compared their own words for a field. Returns `null` when that
     * was already recorded.
     */
    fun markCompared(field: PaperCardField, state: State, now: Instant): State? {
        val current = state.item(field) ?: Item()
        // Only the first comparison is recorded, and later calls leave comparedAt as it was.
        if (current.comparedAt != null) return null
        val draft = current.copy(comparedAt = now)
        return state.copy(items = state.items + (field.key to draft), updatedAt = now)
    }

    // -----------------------------------------------------------------------
    // Paragraph roles and the strip
    // -----------------------------------------------------------------------

    /**
     * Whether paragraph roles are shown: only while the strip is visible, the feature is on,
     * and a started, unread walkthrough is in pass 1 or 2.
     */
    fun showsParagraphRoles(state: State?, stripShown: Boolean, turnedOff: Boolean): Boolean =
        !turnedOff && stripShown && state != null && state.isStarted && !state.isRead &&
            state.pass <= 2

    /**
     * Whether to offer translating a quotation: selection translation must be offered, a
     * target language set, and the quotation not already in that language.
     */
    fun offersQuoteTranslation(
        selectionTranslationOffered: Boolean,
        target: String?,
        quoteLanguage: String,
    ): Boolean =
        selectionTranslationOffered &&
            !target.isNullOrEmpty() &&
            !TranslationSourceLanguage.sameLanguage(quoteLanguage, target)

    /**
     * Whether the walkthrough is offered when a paper opens: never offered, started or closed.
     */
    fun offersOnOpen(state: State?): Boolean = state == null || (
        state.offeredAt == null &&
            state.startedAt == null &&
            state.closedAt == null
        )

    /** Whether the walkthrough is shown when a paper opens: started and not closed. */
    fun showsOnOpen(state: State?): Boolean =
        state != null && state.isStarted && state.closedAt == null

    // -----------------------------------------------------------------------
    // Role tags
    // -----------------------------------------------------------------------

    fun roleTag(field: PaperCardField): String = ROLE_TAG_PREFIX + field.key

    /**
     * The field a tag names, or null when it is not one of our roles.
     */
    fun role(ofTag: String): PaperCardField? =
        if (!ofTag.startsWith(ROLE_TAG_PREFIX)) {
            null
        } else {
            // Only an exact key match counts. A tag with the prefix but an unknown key gives null,
            // so tagging keeps such tags and roles ignores them.
            ofTag.removePrefix(ROLE_TAG_PREFIX).let { key ->
                PaperCardField.entries.firstOrNull { it.key == key }
            }
        }

    /** The roles named by the tags, once each, in field order. */
    fun roles(tags: List<String>?): List<PaperCardField> =
        (tags ?: emptyList())
            .mapNotNull { role(it) }
            .toSet()
            .let { set -> PaperCardField.entries.filter(set::contains) }

    /**
     * The tag list for marking a paragraph: the other tags in their order, any previous
     * role tag removed, the new one appended.
     */
    fun tagging(tags: List<String>?, field: PaperCardField): List<String> =
        (tags ?: emptyList()).filter { role(it) == null } + roleTag(field)

    /** Each field's highlight colour family. */
    fun color(field: PaperCardField): HighlightFamily =
        when (field) {
            // This is exhaustive over PaperCardField, so a new field will not compile until it is
            // given a family.
            PaperCardField.QUESTION -> HighlightFamily.BLUE
            PaperCardField.METHOD -> HighlightFamily.GREEN
            PaperCardField.DATA -> HighlightFamily.ORANGE
            PaperCardField.FINDINGS -> HighlightFamily.YELLOW
            PaperCardField.LIMITATIONS -> HighlightFamily.PURPLE
        }

    /** A family's colour, for drawing. */
    fun rgb(family: HighlightFamily): Triple<Int, Int, Int> = family.triple

    // -----------------------------------------------------------------------
    // Results and events
    // -----------------------------------------------------------------------

    /** A new state together with the events the mutation produced. */
    data class Change(val state: State, val events: List<Event>)

    sealed interface Event {
        data object Started : Event

        data class PassCompleted(val pass: Int) : Event

        data class FoundItem(val field: PaperCardField, val level: CheckLevel) : Event

        data object Read : Event
    }

    // -----------------------------------------------------------------------
    // Vocabulary
    // -----------------------------------------------------------------------

    /**
     * The steps of the walkthrough, in order, grouped into passes.
     */
    enum class Step(val wire: String, val pass: Int) {
        /**
         * The order of entries is the walk order, because next uses the ordinal. The wire strings
         * are stored, and a stored value no longer listed loads as TITLE.
         */
        TITLE("title", pass = 1),
        ABSTRACT("abstract", pass = 1),
        FIGURES("figures", pass = 1),
        CONCLUSION("conclusion", pass = 1),
        SUMMARY("summary", pass = 1),
        FIGURE_LINKS("figureLinks", pass = 2),
        FIVE_ITEMS("fiveItems", pass = 2),
        METHODS("methods", pass = 3),
        DONE("done", pass = 3),
        ;

        /** The following step, across pass boundaries. `null` after the last step. */
        val next: Step?
            get() = entries.getOrNull(ordinal + 1)

        companion object {
            fun fromWire(wire: String?): Step? = entries.firstOrNull { it.wire == wire }

            /** The first step of a pass, or [TITLE] when the pass has none. */
            fun first(ofPass: Int): Step =
                entries.firstOrNull { it.pass == ofPass && it != DONE } ?: TITLE
        }
    }

    /**
     * How a field was found.
     */
    enum class CheckLevel(val wire: String) {
        /**
         * The wire strings are stored. A find with a level no longer listed is dropped on load.
         */
        PARAGRAPH("paragraph"),
        SECTION("section"),
        UNCHECKED("unchecked"),
        ;

        companion object {
            fun fromWire(wire: String?): CheckLevel? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * How the reader's own words for a field were set down.
     */
    enum class OwnWordsMode(val wire: String) {
        /**
         * A stored mode no longer listed loads as null, which makes hasOwnWords false.
         */
        TEXT("text"),
        HANDWRITING("handwriting"),
        ;

        companion object {
            fun fromWire(wire: String?): OwnWordsMode? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** The role of a paragraph, and the field it stands for. */
    enum class ParagraphRole(val wire: String) {
        BACKGROUND("background"),
        PURPOSE("purpose"),
        METHOD("method"),
        RESULT("result"),
        LIMITATION("limitation"),
        ;

        /** The field this role stands for; background stands for none. */
        val field: PaperCardField?
            get() = when (this) {
                BACKGROUND -> null
                PURPOSE -> PaperCardField.QUESTION
                METHOD -> PaperCardField.METHOD
                RESULT -> PaperCardField.FINDINGS
                LIMITATION -> PaperCardField.LIMITATIONS
            }

        val rgb: Triple<Int, Int, Int>
            get() {
                // Background has no field, so it uses its own colour rather than a field's family.
                val paperField = this.field ?: return BACKGROUND_RGB
                return ReadingGuide.rgb(ReadingGuide.color(paperField))
            }

        companion object {
            val BACKGROUND_RGB = Triple(144, 164, 174)

            /** The role a section's paragraphs have, or null for sections without one. */
            fun of(canon: SectionExtractor.Canon): ParagraphRole? =
                when (canon) {
                    // This is exhaustive over Canon, so a new section kind has to be given a role
                    // or null here.
                    SectionExtractor.Canon.INTRODUCTION,
                    SectionExtractor.Canon.RELATED -> BACKGROUND
                    SectionExtractor.Canon.ABSTRACT -> PURPOSE
                    SectionExtractor.Canon.METHODS -> METHOD
                    SectionExtractor.Canon.RESULTS,
                    SectionExtractor.Canon.DISCUSSION,
                    SectionExtractor.Canon.CONCLUSION -> RESULT
                    SectionExtractor.Canon.LIMITATIONS,
                    SectionExtractor.Canon.FUTURE -> LIMITATION
                    SectionExtractor.Canon.ACKNOWLEDGMENTS,
                    SectionExtractor.Canon.REFERENCES,
                    SectionExtractor.Canon.APPENDIX -> null
                }
        }
    }

    // -----------------------------------------------------------------------
    // Stored state
    // -----------------------------------------------------------------------

    /** A found field: the annotation it was found in, at which level, and when. */
    data class Found(val annotationID: String, val level: CheckLevel, val at: Instant) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject =
            JSONObject()
                .put("annotationID", annotationID)
                .put("level", level.wire)
                .put("at", GuideJson.date(at))

        companion object {
            fun fromJson(json: JSONObject): Found? {
                // A find without an annotation ID, or with a level this version does not know, is
                // dropped on load. A missing time becomes DISTANT_PAST.
                val annotationID = GuideJson.string(json, "annotationID") ?: return null
                val level = CheckLevel.fromWire(GuideJson.string(json, "level")) ?: return null
                return Found(annotationID, level, GuideJson.date(json, "at") ?: DISTANT_PAST)
            }
        }
    }

    /** The reader's own words for a field. */
    data class Item(
        val ownWords: String? = null,
        val ownWordsMode: OwnWordsMode? = null,
        val ownWordsAt: Instant? = null,
        val comparedAt: Instant? = null,
    ) {
        /**
         * This depends on the mode, not the text. A handwriting choice counts without any text,
         * while text whose mode failed to load counts as none.
         */
        val hasOwnWords: Boolean
            get() = ownWordsMode != null

        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val json = JSONObject()
            // Absent values are left out, so an empty Item is written as an empty object.
            ownWords?.let { json.put("ownWords", it) }
            ownWordsMode?.let { json.put("ownWordsMode", it.wire) }
            ownWordsAt?.let { json.put("ownWordsAt", GuideJson.date(it)) }
            comparedAt?.let { json.put("comparedAt", GuideJson.date(it)) }
            return json
        }

        companion object {
            fun fromJson(json: JSONObject): Item =
                Item(
                    GuideJson.string(json, "ownWords"),
                    OwnWordsMode.fromWire(GuideJson.string(json, "ownWordsMode")),
                    GuideJson.date(json, "ownWordsAt"),
                    GuideJson.date(json, "comparedAt"),
                )
        }
    }

    /**
     * The walkthrough state of one paper. Keys this version does not know are kept in
     * [extras] as JSON text and written back unchanged.
     */
    data class State(
        val schema: Int = 1,
        val step: Step = Step.TITLE,
        val figureIndex: Int = 0,
        val completedPasses: List<Int> = emptyList(),
        val found: Map<String, Found> = emptyMap(),
        val items: Map<String, Item> = emptyMap(),
        val summary: String? = null,
        val summaryAt: Instant? = null,
        val startedAt: Instant? = null,
        val offeredAt: Instant? = null,
        val closedAt: Instant? = null,
        val readAt: Instant? = null,
        val updatedAt: Instant = DISTANT_PAST,
        val title: String? = null,
        val figureLabel: String? = null,
        val extras: Map<String, String> = emptyMap(),
    ) {
        val isStarted: Boolean
            get() = startedAt != null

        val pass: Int
            get() = step.pass

        val isRead: Boolean
            get() = readAt != null

        fun isFound(field: PaperCardField): Boolean = found.containsKey(field.key)

        /**
         * Only current fields are counted, so this ranges from 0 to the number of fields.
         */
        val foundCount: Int
            get() = PaperCardField.entries.count { isFound(it) }

        val nextUnfound: PaperCardField?
            get() = PaperCardField.entries.firstOrNull { !isFound(it) }

        fun item(field: PaperCardField): Item? = items[field.key]

        /** An extra value decoded from its JSON text, or null when absent or unreadable. */
        fun extra(key: String): Any? {
            // The stored text is the JSON form written by GuideJson.text.
            val raw = extras[key] ?: return null
            // The text may be any JSON value, so it is parsed as the member of a wrapper object.
            return runCatching { JSONObject("{\"v\":$raw}").get("v") }.getOrNull()
        }

        /** A copy with the extra set, or removed when [value] is null. */
        fun withExtra(key: String, value: Any?): State =
            copy(
                extras = if (value == null) extras - key else extras + (key to GuideJson.text(value)),
            )

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("schema", schema)
            json.put("step", step.wire)
            json.put("figureIndex", figureIndex)
            json.put("completedPasses", JSONArray(completedPasses))
            json.put(
                "found",
                JSONObject().apply {
                    for ((key, value) in found.toSortedMap()) put(key, value.toJson())
                },
            )
            // Empty items are left out, while found is always written, even when empty. Loading
            // treats a missing object as empty in both cases.
            if (items.isNotEmpty()) {
                json.put(
                    "items",
                    JSONObject().apply {
                        for ((key, value) in items.toSortedMap()) put(key, value.toJson())
                    },
                )
            }
            summary?.let { json.put("summary", it) }
            summaryAt?.let { json.put("summaryAt", GuideJson.date(it)) }
            startedAt?.let { json.put("startedAt", GuideJson.date(it)) }
            offeredAt?.let { json.put("offeredAt", GuideJson.date(it)) }
            closedAt?.let { json.put("closedAt", GuideJson.date(it)) }
            readAt?.let { json.put("readAt", GuideJson.date(it)) }
            // updatedAt is always written, as DISTANT_PAST when the state was never touched.
            json.put("updatedAt", GuideJson.date(updatedAt))
            title?.let { json.put("title", it) }
            figureLabel?.let { json.put("figureLabel", it) }
            // Extras that no longer parse are dropped.
            for ((key, value) in extras.toSortedMap()) {
                // Extras are written after the own keys, so an extra with the same name as an own
                // key replaces that key's value in the output.
                runCatching { json.put(key, JSONObject("{\"v\":$value}").get("v")) }
            }
            return json
        }

        companion object {
            /**
             * This must list every key toJson writes. A key missing here would also be read into
             * extras on load and then written a second time from them.
             */
            private val OWN_KEYS = setOf(
                "schema", "step", "figureIndex", "completedPasses", "found", "items",
                "summary", "summaryAt", "startedAt", "offeredAt", "closedAt", "readAt", "updatedAt", "title",
                "figureLabel",
            )

            @Throws(JSONException::class)
            fun fromJson(json: JSONObject): State {
                val found = LinkedHashMap<String, Found>()
                val foundJson = json.optJSONObject("found")
                if (foundJson != null) {
                    for (key in foundJson.keys()) {
                        // Entries that are not objects are skipped. Keys are kept as stored, even
                        // ones that name no current field.
                        val entry = foundJson.optJSONObject(key) ?: continue
                        Found.fromJson(entry)?.let { found[key] = it }
                    }
                }

                val items = LinkedHashMap<String, Item>()
                val itemsJson = json.optJSONObject("items")
                if (itemsJson != null) {
                    for (key in itemsJson.keys()) {
                        val entry = itemsJson.optJSONObject(key) ?: continue
                        items[key] = Item.fromJson(entry)
                    }
                }

                // Entries that are not numbers are dropped, and numbers are truncated by toInt, so
                // 2.7 loads as 2. The list is neither sorted nor de-duplicated here.
                val completedPasses = json.optJSONArray("completedPasses")?.let { array ->
                    (0 until array.length()).mapNotNull { (array.opt(it) as? Number)?.toInt() }
                } ?: emptyList()

                val extras = LinkedHashMap<String, String>()
                for (key in json.keys()) {
                    // A key holding JSON null is not kept as an extra, so it is not written back.
                    if (key !in OWN_KEYS && !json.isNull(key)) {
                        extras[key] = GuideJson.text(json.get(key))
                    }
                }

                // An unknown or missing step falls back to TITLE. figureIndex is not checked
                // against any figure count.
                return State(
                    schema = json.optInt("schema", 1),
                    step = Step.fromWire(GuideJson.string(json, "step")) ?: Step.TITLE,
                    figureIndex = json.optInt("figureIndex", 0),
                    completedPasses = completedPasses,
                    found = found,
                    items = items,
                    summary = GuideJson.string(json, "summary"),
                    summaryAt = GuideJson.date(json, "summaryAt"),
                    startedAt = GuideJson.date(json, "startedAt"),
                    offeredAt = GuideJson.date(json, "offeredAt"),
                    closedAt = GuideJson.date(json, "closedAt"),
                    readAt = GuideJson.date(json, "readAt"),
                    updatedAt = GuideJson.date(json, "updatedAt") ?: DISTANT_PAST,
                    title = GuideJson.string(json, "title"),
                    figureLabel = GuideJson.string(json, "figureLabel"),
                    extras = extras,
                )
            }
        }
    }
}
