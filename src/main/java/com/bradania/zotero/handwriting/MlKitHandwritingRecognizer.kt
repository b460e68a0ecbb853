package com.bradania.zotero.handwriting

import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink

/**
 * On-device handwriting recognition via ML Kit Digital Ink.
 *
 * The line detection / row grouping pipeline is shared with every
 * [HandwritingRecognizing] implementation via [HandwritingRowPipeline].
 * Each line's strokes are serialised as one digital ink with virtual
 * timestamps.
 */
class MlKitHandwritingRecognizer private constructor(
    private val primary: DigitalInkRecognizer,
    private val secondary: DigitalInkRecognizer?,
    override val signature: String,
) : HandwritingRecognizing {

    override suspend fun recognize(strokes: List<InkStroke>): HandwritingPageText? =
        HandwritingRowPipeline.read(strokes, ::read)

    /** One line in, candidates best-first across the loaded models. */
    private suspend fun read(strokes: List<InkStroke>): List<String>? {
        // An empty line gives an empty list, not null, and calls no recognizer.
        if (strokes.isEmpty()) return emptyList()
        // One digital ink per line; each stroke is offset by one
        // virtual second so timestamps keep increasing.
        val ink = Ink.builder().apply {
            strokes.forEachIndexed { si, stroke ->
                val strokeBase = si * 1_000L
                val builder = Ink.Stroke.builder()
                stroke.samples.forEach { s ->
                    builder.addPoint(
                        Ink.Point.create(
                            s.x, s.y,
                            strokeBase + (s.t * 1_000f).toLong(),
                        )
                    )
                }
                addStroke(builder.build())
            }
        }.build()

        val texts = mutableListOf<String>()
        for (recognizer in listOfNotNull(primary, secondary)) {
            val result = runCatching { recognizer.recognize(ink).await() }
                .onFailure { Log.w(TAG, "recognize failed: ${it.javaClass.simpleName}") }
                .getOrElse { return null }
            for (c in result.candidates.take(MAX_CANDIDATES)) {
                val t = c.text.trim()
                // Candidates are deduplicated across models and keep the primary's order first, so
                // a line yields at most six strings.
                if (t.isNotEmpty() && t !in texts) texts += t
            }
        }
        return texts
    }

    companion object {
        /** Version of the recognition pipeline. */
        const val PIPELINE_VERSION = 1
        private const val MAX_CANDIDATES = 3
        private const val TAG = "BradaniaHandwriting"

        /** ML Kit needs the Google Play services runtime. */
        fun isSupported(context: Context): Boolean = runCatching {
            GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }.getOrDefault(false)

        /** Resolve a BCP-47 language tag to an ML Kit model. */
        fun modelIdentifier(code: String): DigitalInkRecognitionModelIdentifier? =
            runCatching { DigitalInkRecognitionModelIdentifier.fromLanguageTag(code) }.getOrNull()
                ?: DigitalInkRecognitionModelIdentifier.allModelIdentifiers()
                    .firstOrNull { it.languageSubtag.equals(code, ignoreCase = true) }

        /**
         * Build a recogniser for the device's preferred languages
         * (capped at two models). Returns null when no model exists
         * for any of them.
         */
        fun make(context: Context): MlKitHandwritingRecognizer? {
            val resolved = HandwritingSearch.deviceLanguages()
                .mapNotNull { code -> modelIdentifier(code)?.let { code to it } }
                .distinctBy { it.second.languageTag }
            if (resolved.isEmpty()) return null
            val primarySpec = resolved.first()
            // The second model loads only when the exact code "en" appears after the first
            // language. If English is itself the primary, no second model is loaded.
            val englishFallback = resolved.drop(1).firstOrNull { it.first == "en" }
            val signature = buildString {
                append("mlkit:")
                append(
                    listOfNotNull(primarySpec, englishFallback)
                        .joinToString(",") { it.second.languageTag }
                )
                // The signature changes whenever the loaded model set or the pipeline version
                // changes.
                append(":v$PIPELINE_VERSION")
            }
            return MlKitHandwritingRecognizer(
                primary = client(primarySpec.second),
                secondary = englishFallback?.second?.let(::client),
                signature = signature,
            )
        }

        private fun client(id: DigitalInkRecognitionModelIdentifier) =
            DigitalInkRecognition.getClient(
                DigitalInkRecognizerOptions.builder(
                    DigitalInkRecognitionModel.builder(id).build()
                ).build()
            )

        /**
         * Kick off downloads for any missing models of the device's
         * first two preferred languages that have a model.
         * Returns true when all of them are already on-device.
         */
        suspend fun ensureModels(context: Context): Boolean {
            val manager = RemoteModelManager.getInstance()
            val ids = HandwritingSearch.deviceLanguages()
                .mapNotNull(::modelIdentifier)
                .take(2)
            var allPresent = true
            for (id in ids) {
                val model = DigitalInkRecognitionModel.builder(id).build()
                // A failed check counts as not downloaded, so a download is attempted.
                val downloaded = runCatching { manager.isModelDownloaded(model).await() }
                    .getOrDefault(false)
                if (!downloaded) {
                    allPresent = false
                    runCatching {
                        // The download is not awaited, so this returns false until a later call
                        // finds the models present.
                        manager.download(model, DownloadConditions.Builder().build())
                    }.onFailure {
                        Log.w(TAG, "model download failed to start: ${it.javaClass.simpleName}")
                    }
                }
            }
            return allPresent
        }
    }
}
