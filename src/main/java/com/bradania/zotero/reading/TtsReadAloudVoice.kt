package com.bradania.zotero.reading

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale

/**
 * Android [TextToSpeech] behind the [ReadAloudVoice] port, one utterance per [speak] call. `onDone` reports the utterance as completed;
 * `onStop` (barge-in) is deliberately treated as no signal at all.
 *
 * Engine init is asynchronous, so a [speak] that lands before it is held in [pending] and runs once the engine is ready. The engine's
 * listener-thread callbacks are re-posted onto the main looper before they reach [onFinish] or the stale-utterance guard. A watchdog
 * backstops every utterance: if the engine has not started it within [START_TIMEOUT_MS], the utterance is reported as NOT completed.
 */
class TtsReadAloudVoice(context: Context) : ReadAloudVoice {
    override var onFinish: ((Int, Boolean) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var ready = false
    private var pending: (() -> Unit)? = null
    private var speakingId: String? = null
    /**
     * Runs only while an utterance is awaiting its start, because stop() and a report for the
     * current id both cancel it. It then reports the current token as not completed.
     */
    private val watchdog = Runnable {
        speakingId?.let { report(it, completed = false) }
    }

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        main.post {
            // A failed init leaves ready false, and the held speak is dropped rather than run.
            ready = (status == TextToSpeech.SUCCESS)
            if (ready) pending?.invoke()
            pending = null
        }
    }

    init {
        // Spoken prose, played as media.
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // Only the current utterance disarms the watchdog. Once started, it finishes
                // through onDone or onError.
                main.post { if (utteranceId == speakingId) main.removeCallbacks(watchdog) }
            }

            override fun onDone(utteranceId: String?) = report(utteranceId, completed = true)

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = report(utteranceId, completed = false)

            override fun onError(utteranceId: String?, errorCode: Int) = report(utteranceId, completed = false)

            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                // No signal — see the class doc.
            }
        })
    }

    /** The engine's callbacks, re-posted to the main looper so [onFinish] lands on the model-loop thread. */
    private fun report(utteranceId: String?, completed: Boolean) {
        // Ids are set from the integer token in speak(), so a null or non-numeric id reports
        // nothing.
        val token = utteranceId?.toIntOrNull() ?: return
        main.post {
            // speakingId is read and written only on the main looper, so this check sees the
            // latest speak() or stop().
            if (utteranceId != speakingId) return@post // a stale callback from a barged-in utterance
            main.removeCallbacks(watchdog)
            onFinish?.invoke(token, completed)
        }
    }

    override fun speak(text: String, language: String?, rate: Float, token: Int) {
        val play: () -> Unit = {
            // An unavailable language leaves the engine's current voice speaking.
            language?.let { tag ->
                val locale = Locale.forLanguageTag(tag)
                if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) tts.setLanguage(locale)
            }
            tts.setSpeechRate(rate)
            speakingId = token.toString()
            main.removeCallbacks(watchdog)
            val queued = tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), token.toString())
            if (queued == TextToSpeech.SUCCESS) {
                // An engine that accepts the speak but never starts would stall the read, so on a timeout
                // the token is reported as not completed.
                main.postDelayed(watchdog, START_TIMEOUT_MS)
            } else {
                // A rejected utterance reports not-completed.
                report(token.toString(), completed = false)
            }
        }
        // Only the last speak() before init is kept; an earlier held one is replaced.
        if (ready) play() else pending = play
    }

    override fun stop() {
        pending = null
        speakingId = null // older utterances report nothing once we have barged in
        main.removeCallbacks(watchdog)
        // Before init there is nothing queued in the engine, and clearing pending already cancels
        // the held speak.
        if (ready) tts.stop()
    }

    override fun release() {
        // Clears the held speak and the watchdog first, so nothing touches the engine after
        // shutdown.
        stop()
        tts.shutdown()
    }
}

private const val START_TIMEOUT_MS = 8_000L
