package com.bradania.zotero.translation

import android.util.Log
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Measures the translation on this device and keeps the number.
 *
 * One pass answers two questions, reported separately:
 *
 * - **Waiting on screen** wants the first word quickly and a steady stream after it.
 * - **A whole abstract** wants aggregate tokens per second.
 *
 * So this reports time to first decoded token *and* tokens per second from the same run.
 */
object TranslationSpeedCheck {

    const val ON_SCREEN_TOKENS_PER_SECOND: Double = 8.0

    const val FULL_TOKENS_PER_SECOND: Double = 25.0

    const val MINIMUM_CHRF: Double = 35.0

    /**
     * The source sentence, its reference translation and the target language, loaded once from
     * the bundled resource.
     */
    private val check: Check by lazy {
        // The leading slash makes this an absolute classpath path. Because the load is lazy, a
        // missing resource throws on the first run(), not when this object loads.
        val stream = TranslationSpeedCheck::class.java.getResourceAsStream("/translation/speed-check-v1.json")
            ?: throw IllegalArgumentException("speed-check-v1.json is missing from resources")
        val text = stream.reader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(text)
        Check(
            json.getString("source"),
            json.getString("expected"),
            json.getString("target"),
        )
    }

    private class Check(val source: String, val expected: String, val target: String)

    /** One completed measurement, as the app stores and reports it. */
    data class Measurement(
        /** Aggregate decode speed: output tokens divided by generation time after the first. */
        val tokensPerSecond: Double,
        /** Seconds until the first decoded token. */
        val firstTokenSeconds: Double,
        /** Character n-gram F-score against the reference, 0–100. */
        val chrF: Double,
        val outputTokens: Int,
        val engine: String,
        val model: String,
        val appVersion: String,
        /** ISO-8601 instant the measurement was taken. */
        val at: String,
    ) {
        fun toJson(): JSONObject =
            JSONObject()
                .put("tokensPerSecond", tokensPerSecond)
                .put("firstTokenSeconds", firstTokenSeconds)
                .put("chrF", chrF)
                .put("outputTokens", outputTokens)
                .put("engine", engine)
                .put("model", model)
                .put("appVersion", appVersion)
                .put("at", at)

        companion object {
            // A field missing from the file reads as zero or an empty string, so a partial entry
            // still loads instead of failing the whole list.
            fun of(json: JSONObject): Measurement = Measurement(
                json.optDouble("tokensPerSecond", 0.0),
                json.optDouble("firstTokenSeconds", 0.0),
                json.optDouble("chrF", 0.0),
                json.optInt("outputTokens", 0),
                json.optString("engine"),
                json.optString("model"),
                json.optString("appVersion"),
                json.optString("at"),
            )
        }
    }

    /** All stored measurements; an unreadable or missing file yields an empty list. */
    fun storedAll(file: File): List<Measurement> = runCatching {
        val array = JSONObject(file.readText()).optJSONArray("measurements") ?: JSONArray()
        (0 until array.length()).map { Measurement.of(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /**
     * Keeps one measurement per (engine, model) pair — a newer reading of the same pairing
     * replaces the older, while other pairings are left alone.
     */
    fun store(file: File, measurement: Measurement) {
        // If the file can't be read, the list starts empty and the write below replaces the file
        // with this one measurement. A replaced pairing moves to the end of the list.
        val measurements = storedAll(file)
            .filterNot { it.model == measurement.model && it.engine == measurement.engine }
            .plus(measurement)
        // best-effort: an unwritable file loses the measurement and is only logged
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(JSONObject().put("measurements", JSONArray(measurements.map { it.toJson() })).toString(2))
        }.onFailure { Log.w(TAG, "speed not saved: ${it.message}") }
    }

    /** Runs the check on the given engine and times it. */
    fun run(
        engine: TranslationUnitRun.Engine,
        engineName: () -> String,
        modelId: () -> String,
        appVersion: String,
    ): Measurement {
        // A target name that doesn't resolve falls back to Japanese.
        val target = TranslationTargetLanguage.named(check.target) ?: TranslationTargetLanguage.JAPANESE
        val started = System.nanoTime()
        val output = engine.translate(check.source, target)
        // nanoTime is monotonic, so a wall-clock change during the run can't skew the result. The
        // difference is in nanoseconds, converted here to seconds.
        val elapsed = (System.nanoTime() - started) / 1_000_000_000.0
        // decode time excludes the wait for the first token; floored so a very fast run does not
        // divide by zero
        val decode = (elapsed - output.firstTokenSeconds).coerceAtLeast(0.001)
        // For example, 2.0 s elapsed with the first token at 0.4 s leaves 1.6 s of decoding, so 40
        // tokens give 25 tokens per second.
        return Measurement(
            tokensPerSecond = output.outputTokens / decode,
            firstTokenSeconds = output.firstTokenSeconds,
            chrF = chrF(output.text, check.expected),
            outputTokens = output.outputTokens,
            engine = engineName(),
            model = modelId(),
            appVersion = appVersion,
            at = Instant.now().toString(),
        )
    }

    // ── chrF ───────────────────────────────────────────────────────────────

    /**
     * Character n-gram F-score, by default with beta = 2 (chrF2): F-beta over precision and recall
     * of matching character n-grams for n = 1..6, averaged over the orders that apply.
     */
    fun chrF(hypothesis: String, reference: String, order: Int = 6, beta: Double = 2.0): Double {
        // whitespace is left out of the n-grams
        fun points(text: String): IntArray =
            text.codePoints().filter { !TranslationText.isWhiteSpace(it) }.toArray()

        // Code points count a surrogate pair as one character, not two chars.
        val hyp = points(hypothesis)
        val ref = points(reference)

        var precisionSum = 0.0
        var recallSum = 0.0
        var orders = 0
        for (n in 1..order) {
            // a reference or hypothesis shorter than n characters contributes nothing for that
            // order; dividing by zero here would turn a short sentence into NaN
            if (hyp.size < n || ref.size < n) continue
            val hypGrams = grams(hyp, n)
            val refGrams = grams(ref, n)
            var matching = 0
            // Counts are clipped: with hypothesis "aaa" and reference "a", unigrams match once, so
            // precision is 1/3 and recall is 1/1.
            for ((gram, count) in hypGrams) matching += minOf(count, refGrams[gram] ?: 0)
            precisionSum += matching.toDouble() / (hyp.size - n + 1)
            recallSum += matching.toDouble() / (ref.size - n + 1)
            orders++
        }
        if (orders == 0) return 0.0
        val precision = precisionSum / orders
        val recall = recallSum / orders
        // nothing matched at any order: F undefined, and zero is the honest report
        if (precision == 0.0 && recall == 0.0) return 0.0
        val b2 = beta * beta
        // Beta 2 weighs recall above precision. For example, precision 0.5 and recall 0.5 give 100
        // · 5 · 0.25 / 2.5 = 50.
        return 100.0 * (1 + b2) * precision * recall / (b2 * precision + recall)
    }

    /**
     * Keys are Lists, not IntArrays, because arrays hash by identity and equal grams would never
     * meet.
     */
    private fun grams(text: IntArray, n: Int): Map<List<Int>, Int> {
        val counts = HashMap<List<Int>, Int>()
        // The caller ensures size ≥ n, so at size == n this yields exactly one gram.
        for (start in 0..text.size - n) {
            val gram = text.copyOfRange(start, start + n).toList()
            counts[gram] = (counts[gram] ?: 0) + 1
        }
        return counts
    }

    private const val TAG = "BradaniaSpeed"
}
