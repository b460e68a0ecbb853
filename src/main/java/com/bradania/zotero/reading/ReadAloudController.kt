/*
 * Runs a read-aloud session over a list of sentences built from document blocks, speaking one
 * sentence at a time through the voice. start builds the sentence script, or reuses it when the
 * block ids are unchanged, then picks a start index and calls speak. speak hands one sentence to
 * the voice with a fresh token. The voice's finish callback comes back through finished, which
 * either moves on to the next sentence or pauses. Every speak and stopSpeaking replaces or clears
 * the token, so callbacks from cancelled utterances are ignored.
 */
package com.bradania.zotero.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Transport and navigation for one document's read-aloud session, above the [ReadAloudVoice]. */
class ReadAloudController(
    private val voice: ReadAloudVoice,
    initialRate: Float = 1.0f,
    private val onRateChange: (Float) -> Unit = {},
) {
    enum class State { IDLE, PLAYING, PAUSED }

    var state by mutableStateOf(State.IDLE)
        private set
    var current by mutableStateOf<ReadAloudSentence?>(null)
        private set
    // A rate outside RATE_CHOICES, such as 1.1, falls back to 1.0; changeRate does not apply this
    // check.
    var rate by mutableFloatStateOf(if (initialRate in RATE_CHOICES) initialRate else 1.0f)
        private set
    var sentences: List<ReadAloudSentence> = emptyList()
        private set

    /** Whether a session is under way, playing or paused. */
    val isActive: Boolean get() = state != State.IDLE

    // Holds the block ids of the last built script; start rebuilds only when they differ or no
    // sentences exist.
    private var scriptKey: List<String> = emptyList()
    private var documentLanguage: String? = null
    /** Each utterance is tagged so the callback of a cancelled one is ignored. */
    private var speakingToken: Int? = null
    // Pre-incremented in speak, so the first token is 1.
    private var nextToken = 0

    init {
        // Registered once at construction; the voice reports each utterance's token and whether it
        // ran to the end.
        voice.onFinish = { token, completed -> finished(token, completed) }
    }

    /** Start (or restart) playback at [selection] or the block where reading began. */
    fun start(
        blocks: List<ReadAloudBlock>,
        fromBlockId: String? = null,
        selection: Pair<String, Int>? = null,
        locale: Locale = Locale.getDefault(),
    ): Boolean {
        // Cuts the current utterance first, so its later callback no longer matches speakingToken.
        stopSpeaking()
        val key = blocks.map { it.id }
        if (key != scriptKey || sentences.isEmpty()) {
            scriptKey = key
            val built = ReadAloudScript.sentences(blocks, locale)
            documentLanguage = ReadAloudScript.dominantLanguage(built)
            // Languages are assigned against the dominant language before the Japanese readings
            // are added.
            sentences = ReadAloudScript.withJapaneseReadings(
                ReadAloudScript.assignLanguages(built, documentLanguage),
                documentLanguage,
            )
        }
        // With no sentences nothing plays and the session ends.
        if (sentences.isEmpty()) {
            stop()
            return false
        }
        speak(startIndex(blocks, fromBlockId, selection))
        return true
    }

    fun togglePause() {
        when (state) {
            State.PLAYING -> {
                stopSpeaking()
                state = State.PAUSED
            }
            // Resuming restarts the paused sentence from its beginning.
            State.PAUSED -> current?.let { speak(it.index) }
            State.IDLE -> Unit
        }
    }

    fun nextSentence() = skip(1)

    fun previousSentence() = skip(-1)

    fun nextParagraph() {
        val cur = current ?: return
        // Takes the first later sentence with a higher paragraph number; on the last paragraph
        // nothing happens.
        val target = sentences.drop(cur.index + 1)
            .firstOrNull { it.paragraph > cur.paragraph } ?: return
        speak(target.index)
    }

    fun previousParagraph() {
        val cur = current ?: return
        // For a paragraph spanning sentences 4–7 with current at 6, this yields 4 and speaks it.
        // With current at 4, it moves on to the paragraph holding sentence 3.
        val paragraphStart = sentences.indexOfFirst { it.paragraph == cur.paragraph }
        val paragraphBefore = if (paragraphStart >= 0) paragraphStart else cur.index
        if (paragraphBefore < cur.index) return speak(paragraphBefore)
        // At the first sentence of the document there is no earlier sentence, so nothing happens.
        val old = sentences.getOrNull(paragraphBefore - 1) ?: return
        val target = sentences.indexOfFirst { it.paragraph == old.paragraph }
        speak(target)
    }

    fun changeRate(value: Float) {
        rate = value
        onRateChange(value)
        // Restarts the current sentence so the new rate is heard; while paused, the rate is only
        // stored.
        if (state == State.PLAYING) current?.let { speak(it.index) }
    }

    /** Pauses playback if it is playing, so it can be resumed. */
    fun interrupt() {
        if (state != State.PLAYING) return
        stopSpeaking()
        state = State.PAUSED
    }

    fun stop() {
        // Already idle with no sentence, so voice.stop is not called again.
        if (state == State.IDLE && current == null) return
        stopSpeaking()
        state = State.IDLE
        current = null
    }

    /** Tear down both the session and the engine. */
    fun release() {
        stop()
        voice.release()
    }

    private fun skip(delta: Int) {
        val target = (current?.index ?: return) + delta
        // Out-of-range targets, such as −1 from the first sentence, are ignored rather than ending
        // the session.
        if (target in sentences.indices) speak(target)
    }

    private fun speak(index: Int) {
        // An index past the end ends the session.
        val next = sentences.getOrNull(index) ?: return stop()
        stopSpeaking()
        val token = ++nextToken
        // Set before voice.speak, so a callback that arrives at once still matches.
        speakingToken = token
        current = next
        state = State.PLAYING
        voice.speak(next.spoken, next.language ?: documentLanguage, rate, token)
    }

    private fun stopSpeaking() {
        speakingToken = null
        voice.stop()
    }

    private fun finished(token: Int, completed: Boolean) {
        // Drops callbacks from superseded utterances and any that arrive while paused or idle.
        if (token != speakingToken || state != State.PLAYING) return
        val cur = current ?: return
        // An utterance cut short leaves the session paused on the same sentence.
        if (!completed) {
            speakingToken = null
            state = State.PAUSED
            return
        }
        if (cur.index + 1 < sentences.size) speak(cur.index + 1) else stop()
    }

    private fun startIndex(
        blocks: List<ReadAloudBlock>,
        fromBlockId: String?,
        selection: Pair<String, Int>?,
    ): Int {
        if (selection != null) {
            // The first sentence with a span in the selected block whose range holds the offset,
            // inclusive at both ends, wins.
            sentences.firstOrNull { sentence ->
                sentence.spans.any {
                    it.blockId == selection.first &&
                        it.start <= selection.second &&
                        selection.second <= it.end
                }
            }?.let { return it.index }
        }
        if (fromBlockId != null) {
            val blockIndex = blocks.indexOfFirst { it.id == fromBlockId }
            // An unknown block id starts from the beginning.
            if (blockIndex < 0) return 0
            val position = blocks.withIndex().associate { (i, block) -> block.id to i }
            // For blocks [a, b, c] and fromBlockId b, blockIndex is 1, so the first sentence
            // starting in b or c is chosen. Sentences whose first block is not listed count as
            // position 0.
            sentences.firstOrNull { (position[it.firstBlockId] ?: 0) >= blockIndex }
                ?.let { return it.index }
        }
        return 0
    }

    companion object {
        val RATE_CHOICES = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
    }
}
