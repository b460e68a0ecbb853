package com.bradania.zotero.ai

import com.bradania.zotero.ai.TextGenerationException.Reason
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Lists the topics of the note owner's notes, then files them under those
 * topics. The model is called to do only what it cannot do for itself: name
 * the topics and decide which one a note belongs to.
 *
 * It sees each note as a short numbered line and answers with one number and
 * one topic, which [assemble] attaches to the note that already exists.
 */
object NoteOrganizer {

    /** Below this there is nothing worth topics for, and every note stays uncategorized. */
    const val MINIMUM_NOTES = 3

    /** Notes per assignment call. */
    const val ASSIGNMENT_BATCH = 24

    /** The most topics kept. */
    const val MAXIMUM_TOPICS = 10

    /** How much of a note the model sees. */
    const val NOTE_CHARS = 280

    /** Bounds on the paper title and the highlighted text shown with each note. */
    const val TITLE_CHARS = 40
    const val QUOTE_CHARS = 100

    /** Hard bound on the characters of one topic call, alongside the token budget. */
    const val BATCH_CHARS = 5_000

    /** Characters trimmed, with whitespace, from both ends of a topic. */
    private const val TOPIC_TRIM = "*\"\u201C\u201D\u300C\u300D"

    /** `- topic`, optionally numbered, starred or labelled `T<number>:`. */
    private val TOPIC_PREFIX = Regex("""^\s*(?:[-*•・]|\d+[.)、]|T\d+\s*[:：])\s*""")

    /** One `N<number>: T<number>` pair. */
    private val ASSIGNMENT = Regex("""N\s*(\d+)\s*[:：]\s*T\s*(\d+)""")

    data class Progress(val step: Int, val total: Int)

    /**
     * Fails when no topics can be named. Reports its progress one step per
     * model call.
     *
     * @param language the language the topics are named in.
     */
    suspend fun organize(
        notes: List<OwnNote>,
        language: String,
        generator: TextGenerator,
        progress: (Progress) -> Unit = {},
    ): NoteOrganization {
        // No model call is made here, and the list may be empty.
        if (notes.size < MINIMUM_NOTES)
            return NoteOrganization(emptyList(), notes, generator.modelID)

        val lines = notes.mapIndexed { index, note -> line(note, index + 1) }
        val topicBatches = batches(lines, 1400)
        // Assignment batches are cut from the topic batches, so every note is in exactly one and
        // their order follows the notes.
        val assignmentBatches = topicBatches.flatMap { it.chunked(ASSIGNMENT_BATCH) }
        // One step per topic call, one for the merge only when there are several parts, and one
        // per assignment batch; halved retries add no steps.
        val steps = topicBatches.size + (if (topicBatches.size > 1) 1 else 0) + assignmentBatches.size
        var done = 0
        progress(Progress(done, steps))

        // A long notebook is listed in parts and the topics from each part are
        // then merged; a short notebook takes one call.
        val partial = topicBatches.map { batch ->
            currentCoroutineContext().ensureActive()
            // With several parts each asks for only 3 to 5 topics, leaving the merge to reach 4 to
            // 8; one part of 10 notes gets "3 to 6".
            val range = if (topicBatches.size > 1) "3 to 5" else topicRange(notes = batch.size)
            val answer = generator.complete(
                system = topicInstructions(language, range),
                user = "Notes:\n" + batch.joinToString("\n") { lines[it] },
            )
            done++
            progress(Progress(done, steps))
            parseTopics(answer)
        }

        // A single part needs no merge, which is why the step count adds one only for several
        // parts.
        val topics = if (partial.size == 1) {
            partial[0]
        } else {
            currentCoroutineContext().ensureActive()
            val candidates = partial.flatten().joinToString("\n") { "- $it" }
            val merged = generator.complete(
                system = mergeInstructions(language),
                user = "Topics:\n$candidates",
            )
            // If the merge call says nothing usable, the partial lists still
            // beat no grouping at all.
            parseTopics(merged).ifEmpty { uniqueTopics(partial.flatten()) }
                .also { done++; progress(Progress(done, steps)) }
        }
            .let(::uniqueTopics)
            .take(MAXIMUM_TOPICS)
            .ifEmpty { throw TextGenerationException(Reason.FAILED) }

        val topicList = topics.mapIndexed { index, topic -> "T${index + 1}: $topic" }.joinToString("\n")

        // Keys are 0-based note indices; values are 1-based topic numbers as in [topicList].
        val assigned = HashMap<Int, Int>()
        for (batch in assignmentBatches) {
            currentCoroutineContext().ensureActive()
            assigned += assign(batch, lines, topicList, topics.size, generator)
            done++
            progress(Progress(done, steps))
        }

        return assemble(notes, topics, assigned, generator.modelID)
    }

    /**
     * Files one batch. A batch that proves too long for the model is split in
     * half and retried; any other failure, or a single note that is too long,
     * ends the run.
     */
    private suspend fun assign(
        batch: List<Int>,
        lines: List<String>,
        topicList: String,
        topics: Int,
        generator: TextGenerator,
    ): Map<Int, Int> =
        try {
            val answer = generator.complete(
                system = ASSIGNMENT_INSTRUCTIONS,
                user = "Topics:\n" + topicList + "\n\nNotes:\n" +
                    batch.joinToString("\n") { lines[it] },
            )
            // The model may name notes outside this batch, so only this batch's 1-based numbers
            // are kept, then turned back into 0-based indices.
            val numbers = batch.map { it + 1 }.toSet()
            parseAssignments(answer, topics)
                .filterKeys { it in numbers }
                .mapKeys { it.key - 1 }
        } catch (e: TextGenerationException) {
            // Only a prompt that is too long is retried, and only while the batch can still be
            // split; 24 notes become 12 and 12, then 6 and 6, and a single note rethrows.
            if (e.reason != Reason.PROMPT_TOO_LONG || batch.size <= 1) throw e
            val middle = batch.size / 2
            val first = assign(batch.subList(0, middle), lines, topicList, topics, generator)
            // The halves hold different note numbers, so their keys never clash and the order of
            // the sum does not matter.
            assign(batch.subList(middle, batch.size), lines, topicList, topics, generator) + first
        }

    /**
     * Attaches the model's answers to the notes it was shown; notes without a
     * valid topic stay uncategorized.
     */
    fun assemble(
        notes: List<OwnNote>,
        topics: List<String>,
        assigned: Map<Int, Int>,
        modelID: String,
    ): NoteOrganization {
        val buckets = List(topics.size) { mutableListOf<OwnNote>() }
        val uncategorized = mutableListOf<OwnNote>()
        notes.forEachIndexed { index, note ->
            val topic = assigned[index]
            // Topic numbers are 1-based while the keys are 0-based note indices; 0, the model's
            // "no fit", falls outside the range.
            if (topic != null && topic in 1..topics.size) buckets[topic - 1].add(note)
            else uncategorized.add(note)
        }
        // Topics that got no notes are dropped, and the rest keep the order in which they were
        // named.
        val groups = topics.zip(buckets)
            .filter { (_, bucket) -> bucket.isNotEmpty() }
            .map { (topic, bucket) -> NoteGroup(topic, bucket) }
        return NoteOrganization(groups, uncategorized, modelID)
    }

    /** How many topics are asked for, by the number of notes. */
    fun topicRange(notes: Int): String = when {
        notes < 8 -> "2 to 3"
        notes < 20 -> "3 to 6"
        else -> "4 to 8"
    }

    fun topicInstructions(language: String, range: String): String = """
        You help a researcher see the main topics in their own reading notes.
        Read all the notes, then name the $range topics that together cover them. A good topic gathers several notes that discuss the same concept, theory, phenomenon or method.
        Rules:
        - One topic per line, as: - <topic>
        - Each topic is 2 to 8 words in $language, using the researcher's own terms.
        - Topics must not overlap; prefer fewer, broader topics over one topic per note.
        - Output only the list.
        """.trimIndent()

    /** Merges the topic lists of several parts into one. */
    fun mergeInstructions(language: String): String = """
        These topic lists were made from parts of one researcher's reading notes.
        Merge them into 4 to 8 topics that do not overlap: join topics that name the same concept, keep the researcher's own terms.
        Rules:
        - One topic per line, as: - <topic>
        - Each topic is 2 to 8 words in $language.
        - Output only the list.
        """.trimIndent()

    val ASSIGNMENT_INSTRUCTIONS: String = """
        You sort a researcher's reading notes into given topics. You never rewrite the notes.
        Output one line per note, in the order given, exactly as: N<number>: T<number>
        Choose the topic the note is mainly about. If no topic fits, write: N<number>: T0
        Output nothing else.""".trimIndent()

    /** Each note as one short line, clipped, because the model needs the gist and not the whole note. */
    fun line(note: OwnNote, number: Int): String {
        val source = clip(note.paperTitle, TITLE_CHARS).ifEmpty { "?" }
        // The page is shown one higher, so page 0 reads "p. 1".
        val page = note.page + 1
        val body = clip(note.note, NOTE_CHARS)
        val highlight = note.quote?.let { clip(it, QUOTE_CHARS) }
        return buildString {
            // For example: N3 [Some title, p. 5] the note (highlighted: "the quote").
            append("N").append(number).append(" [").append(source).append(", p. ").append(page)
            append("] ").append(body)
            if (!highlight.isNullOrEmpty()) append(" (highlighted: \"").append(highlight).append("\")")
        }
    }

    /** Folds whitespace, then clips to [limit] code points, marking a cut with an ellipsis. */
    fun clip(text: String, limit: Int): String {
        val folded = foldWhitespace(text)
        if (folded.codePointCount(0, folded.length) <= limit) return folded
        // Offsets are by code point, so a surrogate pair is never split; 41 code points with limit
        // 40 give 40 plus the ellipsis.
        return folded.substring(0, folded.offsetByCodePoints(0, limit)) + "\u2026"
    }

    /** Collapses every run of whitespace to one space and drops it at both ends. */
    internal fun foldWhitespace(text: String): String =
        buildString(text.length) {
            var pending = false
            for (character in text) {
                if (character.isWhitespace()) {
                    // Whitespace before the first character never sets pending, and trailing
                    // whitespace sets it without being appended, so both ends come out trimmed.
                    if (isNotEmpty()) pending = true
                    continue
                }
                if (pending) append(' ')
                pending = false
                append(character)
            }
        }
    /**
     * Lines are kept together per batch, so one line is never cut in half;
     * a batch ends before it would exceed the token budget or [BATCH_CHARS],
     * and a single note longer than either still gets a batch of its own.
     */
    fun batches(lines: List<String>, budget: Int): List<List<Int>> {
        val result = mutableListOf<List<Int>>()
        var current = mutableListOf<Int>()
        var used = 0
        var characters = 0
        lines.forEachIndexed { index, line ->
            val cost = PromptBudget.tokens(line) + 1
            // The check needs a non-empty batch, so an oversized first line still starts its own;
            // the +1 counts the newline that joins lines.
            if (current.isNotEmpty() && (used + cost > budget || characters + line.length + 1 > BATCH_CHARS)) {
                result.add(current)
                current = mutableListOf()
                used = 0
                characters = 0
            }
            current.add(index)
            used += cost
            characters += line.length + 1
        }
        if (current.isNotEmpty()) result.add(current)
        return result
    }

    /**
     * One topic per line. List markers, quotes and markup are stripped; empty
     * lines and topics over 80 code points are dropped.
     */
    fun parseTopics(answer: String): List<String> {
        val topics = mutableListOf<String>()
        for (raw in answer.lines()) {
            // Only one leading marker is removed; the quotes and stars left at either end are
            // trimmed next.
            val line = TOPIC_PREFIX.replaceFirst(raw, "")
                .trim { it.isWhitespace() || it in TOPIC_TRIM }
            val topic = line.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 80 } ?: continue
            topics.add(topic)
        }
        return uniqueTopics(topics)
    }

    fun uniqueTopics(topics: List<String>): List<String> {
        val seen = HashSet<String>()
        // Kotlin's lowercase() does not depend on the locale; the first spelling of a topic is
        // kept.
        return topics.filter { seen.add(it.lowercase()) }
    }

    /**
     * `N12: T3`. The first answer for a note wins; topic numbers above the
     * list are dropped.
     */
    fun parseAssignments(answer: String, topics: Int): Map<Int, Int> {
        val result = mutableMapOf<Int, Int>()
        for (match in ASSIGNMENT.findAll(answer)) {
            val note = match.groupValues[1].toIntOrNull() ?: continue
            val topic = match.groupValues[2].toIntOrNull() ?: continue
            // T0 passes here and is left uncategorized by [assemble]; a number too long for an Int
            // fails toIntOrNull and is skipped.
            if (note in result || topic > topics) continue
            result[note] = topic
        }
        return result
    }

    /** The dominant language of the first 200 notes, or [fallback]. */
    fun labelLanguage(notes: List<OwnNote>, fallback: String): String {
        val sample = notes.take(200).joinToString("\n") { it.note }
        return NoteLanguage.dominant(sample, fallback) ?: fallback
    }

    /**
     * The language's display name, in English, with Chinese named by script;
     * null when the code names no known language.
     */
    fun englishName(code: String): String? = when (code) {
        "zh-Hans", "zh-CN", "zh-SG", "zh" -> "Simplified Chinese"
        "zh-Hant", "zh-TW", "zh-HK", "zh-MO" -> "Traditional Chinese"
        else -> Locale.forLanguageTag(code)
            .getDisplayLanguage(Locale.ENGLISH)
            .takeIf { it.isNotEmpty() && it != code }
    }

    /**
     * The locale's language named in English for the prompt, with Chinese
     * named by script; English when the locale has no language.
     */
    fun englishName(locale: Locale): String {
        if (locale.language == "zh") {
            // A country of TW, HK or MO counts as traditional even with no script set.
            val traditional = locale.script == "Hant" ||
                locale.country in setOf("TW", "HK", "MO")
            return if (traditional) "Traditional Chinese" else "Simplified Chinese"
        }
        // A locale with no language has an empty display name, hence English.
        return locale.getDisplayLanguage(Locale.ENGLISH).ifEmpty { "English" }
    }
}
