package com.bradania.zotero.course

import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardPassage
import com.bradania.zotero.ai.PaperCardSentence
import org.json.JSONObject

/**
 * A reviewed course lesson, decoded from a paper's lesson JSON file. Its parts are the per-step
 * [notes], the [card] (surfaced through [paperCard]), the [review] questions and the
 * [abbreviations].
 */
data class CourseLesson(
    val schema: Int,
    val paperId: String,
    val locale: String,
    /** Marks a placeholder lesson rather than a reviewed one. */
    val placeholder: Boolean,
    /** The paper's one-sentence "about" line; null when absent. */
    val about: String?,
    /** The reviewer's note for each reading step. */
    val notes: Map<CourseStep, String>,
    /**
     * The card fields. `quote` is verbatim source; `sentence` is the reviewer's single-sentence
     * version for that field.
     */
    val card: Map<PaperCardField, CardItem>,
    val review: List<ReviewItem>,
    val abbreviations: List<Abbreviation>,
) {
    data class CardItem(
        val sentence: String,
        val quote: String,
        val page: Int,
    )

    data class ReviewItem(
        val question: String,
        val choices: List<String>,
        val answer: Int,
        val explanation: String?,
        val page: Int?,
    )

    data class Abbreviation(val short: String, val long: String, val page: Int?)

    /** Why a lesson file failed to decode. */
    class DecodeException(
        val reason: Reason,
        val schema: Int = 0,
    ) : Exception("$reason $schema") {
        enum class Reason { NOT_JSON, UNSUPPORTED_SCHEMA }
    }

    /** The reviewer's note for [step], or null when none. */
    fun note(step: CourseStep): String? = notes[step]

    /**
     * Surface [card] as a [PaperCard]: each field becomes one sentence citing a single passage
     * that holds the verbatim quote and its page anchor. Null when the file carries no card fields.
     */
    fun paperCard(): PaperCard? {
        val passages = mutableListOf<PaperCardPassage>()
        val fields = mutableMapOf<PaperCardField, List<PaperCardSentence>>()
        for (field in PaperCardField.entries) {
            val item = card[field] ?: continue
            // Indexes run 1, 2, 3… in PaperCardField.entries order, and absent fields leave no
            // gap. Each sentence cites only its own passage.
            val index = passages.size + 1
            passages.add(
                PaperCardPassage(index, (item.page - 1).coerceAtLeast(0), item.quote, null),
            )
            fields[field] = listOf(
                PaperCardSentence(
                    text = item.sentence.ifEmpty { item.quote },
                    passages = listOf(index),
                ),
            )
        }
        if (passages.isEmpty()) return null
        return PaperCard(
            fields = fields,
            passages = passages,
            dropped = 0,
            modelID = CARD_MODEL_ID,
        )
    }

    companion object {
        /** The newest schema this loader reads. */
        const val SCHEMA: Int = 1

        /** Model id stamped on a lesson-derived card. */
        const val CARD_MODEL_ID: String = "bradania.course.reviewed"

        /** Decode a lesson file (`card`, `review`, `abbreviations`, `readingOrder` optional).
         *  Malformed optional entries are dropped. */
        @Throws(DecodeException::class)
        fun decode(text: String, fileLocale: String = "en"): CourseLesson {
            val obj = try {
                JSONObject(text)
            } catch (_: Throwable) {
                throw DecodeException(DecodeException.Reason.NOT_JSON)
            }
            // A missing or non-numeric schema is read as the current one. Older schemas are
            // accepted, and only newer ones are rejected.
            val schema = if (obj.has("schema") && obj.opt("schema") is Number) obj.optInt("schema") else SCHEMA
            if (schema > SCHEMA) throw DecodeException(DecodeException.Reason.UNSUPPORTED_SCHEMA, schema)

            val notes = mutableMapOf<CourseStep, String>()
            obj.optJSONObject("readingOrder")?.also { ro ->
                for ((passKey, allowed) in CourseStep.byPass) {
                    val arr = ro.optJSONArray(passKey) ?: continue
                    for (i in 0 until arr.length()) {
                        val entry = arr.optJSONObject(i) ?: continue
                        val step = CourseStep.fromWire(entry.optString("step")) ?: continue
                        // A step listed under a pass that does not allow it is ignored.
                        if (step !in allowed) continue
                        // Passes are walked in byPass order, so a step repeated in a later pass
                        // keeps its earlier note.
                        if (notes.containsKey(step)) continue // first occurrence wins
                        val note = text(entry.opt("note")) ?: continue
                        notes[step] = note
                    }
                }
            }

            val card = mutableMapOf<PaperCardField, CardItem>()
            obj.optJSONObject("card")?.also { cardObj ->
                for (field in PaperCardField.entries) {
                    val o = cardObj.optJSONObject(field.key) ?: continue
                    val quote = text(o.opt("quote")) ?: continue
                    val page = ((o.opt("page") as? Number)?.toInt()) ?: continue
                    // Card pages must be positive. Review and abbreviation pages only become null
                    // when not positive.
                    if (page <= 0) continue
                    // An empty sentence is kept on purpose, and paperCard then shows the quote
                    // instead.
                    val sentence = text(o.opt("sentence")) ?: ""
                    card[field] = CardItem(sentence, quote, page)
                }
            }

            val review = mutableListOf<ReviewItem>()
            obj.optJSONArray("review")?.also { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val question = text(o.opt("question")) ?: continue
                    val choicesArr = o.optJSONArray("choices") ?: continue
                    // Blank and non-string choices are dropped before counting, so answer indexes
                    // the filtered list. For example, with ["A", "", "B"] an answer of 1 means
                    // "B", and an answer of 2 is out of range.
                    val choices = (0 until choicesArr.length()).mapNotNull { text(choicesArr.opt(it)) }
                    if (choices.size < 2) continue
                    val answer = (o.opt("answer") as? Number)?.toInt() ?: continue
                    if (answer !in choices.indices) continue
                    val page = (o.opt("page") as? Number)?.toInt()?.takeIf { it > 0 }
                    review.add(ReviewItem(question, choices, answer, text(o.opt("explanation")), page))
                }
            }

            val abbreviations = mutableListOf<Abbreviation>()
            obj.optJSONArray("abbreviations")?.also { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    abbreviations.add(
                        Abbreviation(
                            short = text(o.opt("short")) ?: continue,
                            long = text(o.opt("long")) ?: continue,
                            page = (o.opt("page") as? Number)?.toInt()?.takeIf { it > 0 },
                        ),
                    )
                }
            }

            return CourseLesson(
                schema = schema,
                paperId = obj.optString("paperId"),
                locale = text(obj.opt("locale")) ?: fileLocale,
                placeholder = obj.optBoolean("placeholder", false),
                about = text(obj.opt("about")),
                notes = notes,
                card = card,
                review = review,
                abbreviations = abbreviations,
            )
        }

        /**
         * Text is trimmed, and whitespace-only values count as absent.
         */
        private fun text(value: Any?): String? = (value as? String)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
