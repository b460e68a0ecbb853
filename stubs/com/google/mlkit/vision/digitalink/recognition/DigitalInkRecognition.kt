// Stand-in for ML Kit Digital Ink Recognition (com.google.mlkit:digital-ink-recognition), which no
// registry here serves: only the members the app calls. No recognition model exists here, so no
// language tag resolves to a model and the app takes its "no engine" path; a recognizer, if one
// were built, fails every call.
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.sdkinternal.ModelType

/** Identifies one handwriting model by its language tag. */
class DigitalInkRecognitionModelIdentifier private constructor(
    val languageTag: String,
    val languageSubtag: String,
) {
    companion object {
        /** The model for [tag]; none here. */
        @JvmStatic
        fun fromLanguageTag(tag: String): DigitalInkRecognitionModelIdentifier? = null

        /** Every model there is; none here. */
        @JvmStatic
        fun allModelIdentifiers(): Set<DigitalInkRecognitionModelIdentifier> = emptySet()
    }
}

/** A downloadable handwriting model. */
class DigitalInkRecognitionModel private constructor(id: DigitalInkRecognitionModelIdentifier) :
    RemoteModel(id.languageTag, null, ModelType.DIGITAL_INK) {
    /** Builds the model for one identifier. */
    class Builder internal constructor(private val id: DigitalInkRecognitionModelIdentifier) {
        fun build(): DigitalInkRecognitionModel = DigitalInkRecognitionModel(id)
    }

    companion object {
        @JvmStatic
        fun builder(id: DigitalInkRecognitionModelIdentifier): Builder = Builder(id)
    }
}

/** The options of one recognizer. */
class DigitalInkRecognizerOptions private constructor() {
    /** Collects the model. */
    class Builder internal constructor() {
        fun build(): DigitalInkRecognizerOptions = DigitalInkRecognizerOptions()
    }

    companion object {
        @JvmStatic
        fun builder(model: DigitalInkRecognitionModel): Builder = Builder()
    }
}

/** One recognition candidate. */
class RecognitionCandidate(val text: String)

/** The candidates for one ink, best first. */
class RecognitionResult(val candidates: List<RecognitionCandidate>)

/** Recognizes handwriting. */
interface DigitalInkRecognizer : AutoCloseable {
    /** Recognizes [ink]; fails here, since no model is on the device. */
    fun recognize(ink: Ink): Task<RecognitionResult>
    override fun close()
}

/** The entry point handing out recognizers. */
object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions): DigitalInkRecognizer = object : DigitalInkRecognizer {
        override fun recognize(ink: Ink): Task<RecognitionResult> =
            Tasks.forException(MlKitException("no handwriting model on this device", MlKitException.UNAVAILABLE))
        override fun close() {}
    }
}

/** Strokes of timed points, as the recognizer takes them. */
class Ink private constructor(val strokes: List<Stroke>) {
    /** One timed point. */
    class Point private constructor(val x: Float, val y: Float, val timestamp: Long) {
        companion object {
            @JvmStatic
            fun create(x: Float, y: Float, timestamp: Long): Point = Point(x, y, timestamp)
        }
    }

    /** One stroke. */
    class Stroke private constructor(val points: List<Point>) {
        /** Collects points. */
        class Builder internal constructor() {
            private val points = ArrayList<Point>()
            fun addPoint(point: Point): Builder = apply { points += point }
            fun build(): Stroke = Stroke(points.toList())
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    /** Collects strokes. */
    class Builder internal constructor() {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(stroke: Stroke): Builder = apply { strokes += stroke }
        fun build(): Ink = Ink(strokes.toList())
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
