package com.bradania.zotero.translation

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonStateOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the translation speed check on a background scope and classifies the
 * device from the stored measurements.
 *
 * The check is slow, so nothing here ever runs it on the caller's stack and a
 * second call while one is in flight is a no-op rather than a queue.
 */
object TranslationSpeed {
    private const val ENGINE = "cpu"
    private const val TAG = "BradaniaSpeed"

    /** Seam for tests, so a real model file is not needed to measure. */
    internal interface CheckEngine : TranslationUnitRun.Engine, AutoCloseable

    /**
     * This is a var so tests can swap in a fake engine without a model file.
     */
    internal var openEngine: (File) -> CheckEngine = { file ->
        val translator = LlamaTranslator.open(file.path)
        object : CheckEngine {
            override fun translate(
                text: String,
                target: TranslationTargetLanguage,
                glossary: String?,
                addendum: String?,
                isCancelled: () -> Boolean,
                onPiece: (String) -> Unit,
            ) = translator.translate(text, target, glossary, addendum, isCancelled, onPiece)

            override fun tokenCount(text: String): Int = translator.tokenCount(text)

            override fun close() = translator.close()
        }
    }

    sealed interface State {
        data object Idle : State
        data object Measuring : State
        data class Done(val measurement: TranslationSpeedCheck.Measurement) : State
        data class Failed(val why: String) : State
    }

    /** Observable check state; backed by a `MutableState` so Compose recomposes on change. */
    var state: State by singletonStateOf<State>(State.Idle)
        private set

    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so later checks can still
     * launch.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The tier a measurement earns on this device. Below 35 chrF the output is
     * not faithful and the tier is [TranslationTier.UNSUPPORTED] whatever the
     * speed; otherwise the tokens per second pick the tier.
     */
    fun tierOf(measurement: TranslationSpeedCheck.Measurement): TranslationTier = when {
        // Quality is checked before speed: chrF 34.9 at 40 tok/s is still UNSUPPORTED.
        measurement.chrF < 35.0 -> TranslationTier.UNSUPPORTED
        // Both bounds are inclusive. 25.0 tok/s is FULL, 24.9 is ON_SCREEN, and 7.9 falls through
        // to UNSUPPORTED.
        measurement.tokensPerSecond >= 25.0 -> TranslationTier.FULL
        measurement.tokensPerSecond >= 8.0 -> TranslationTier.ON_SCREEN
        else -> TranslationTier.UNSUPPORTED
    }

    private fun speedFile(context: Context): File =
        File(context.filesDir, "translation/speed.json")

    /**
     * The newest stored measurement for [model], or null until one has been
     * taken.
     */
    fun stored(
        context: Context,
        model: String = TranslationModelStore.activeModel().id,
    ): TranslationSpeedCheck.Measurement? =
        stored(speedFile(context), model)

    /**
     * The last entry matching this model is taken, and entries for other models are ignored.
     */
    internal fun stored(file: File, model: String): TranslationSpeedCheck.Measurement? =
        TranslationSpeedCheck.storedAll(file).lastOrNull { it.model == model }

    /**
     * Recompute the device tier from memory and the stored measurement and
     * publish it. Call after anything that changes the inputs: a measurement
     * finishing, a model landing, an engine being stopped. Cheap; never runs a
     * model.
     */
    fun refresh(context: Context) {
        val (tier, reason) = decide(
            hasMemory = TranslationModelStore.deviceHasMemory(context),
            engineStopped = TranslationTiers.engineStopped(),
            hasModel = TranslationModelStore.file(context) != null,
            measurement = stored(context),
        )
        TranslationTiers.current = tier
        TranslationTiers.reason = reason
    }

    /**
     * Why the tier stands where it does. Separate from [refresh]'s I/O so the
     * whole decision is testable from measurements alone. The order matters:
     * a stopped engine outranks a measurement.
     */
    internal fun decide(
        hasMemory: Boolean,
        engineStopped: Boolean,
        hasModel: Boolean,
        measurement: TranslationSpeedCheck.Measurement?,
    ): Pair<TranslationTier, TranslationTiers.Reason> = when {
        !hasMemory -> TranslationTier.UNSUPPORTED to TranslationTiers.Reason.MEMORY
        engineStopped -> TranslationTier.UNSUPPORTED to TranslationTiers.Reason.ENGINE_STOPPED
        !hasModel -> TranslationTier.UNMEASURED to TranslationTiers.Reason.NO_MODEL
        measurement == null -> TranslationTier.UNMEASURED to TranslationTiers.Reason.NOT_MEASURED
        // This repeats tierOf's chrF floor so an unfaithful result reports GARBLED rather than
        // TOO_SLOW. For example, chrF 30 at 40 tok/s is GARBLED.
        measurement.chrF < 35.0 ->
            TranslationTier.UNSUPPORTED to TranslationTiers.Reason.GARBLED
        else -> {
            val tier = tierOf(measurement)
            // Slow-but-sound is a speed problem and says so; anything that
            // did not translate is one thing regardless of its speed.
            val reason =
                if (tier == TranslationTier.UNSUPPORTED) TranslationTiers.Reason.TOO_SLOW
                else TranslationTiers.Reason.MEASURED
            tier to reason
        }
    }

    /**
     * Take the single measuring slot unless a check is already running.
     * [State.Done] and [State.Failed] are re-runnable.
     */
    private fun claim(): Boolean = synchronized(this) {
        // Check and set run under one lock, so two concurrent starts cannot both see Idle and both
        // launch a check.
        if (state is State.Measuring) return false
        state = State.Measuring
        return true
    }

    /**
     * Run from a context that has already claimed the slot.
     * Broad catch is deliberate: a failed check must not be able to crash the
     * app, and the failure is surfaced through [state] and the log.
     */
    private fun measureClaimed(context: Context): TranslationSpeedCheck.Measurement? {
        try {
            val measurement = measureOnce(context)
            // measureOnce may already have moved the state off Measuring; only a still-claimed
            // slot falls back to Idle.
            if (measurement == null) {
                // No model on disk, or the device is below the floor: not a
                // measurement. Fall back to idle instead of leaving the state
                // stuck on Measuring.
                if (state is State.Measuring) state = State.Idle
                refresh(context)
                return null
            }
            // The tier is published before Done, so anyone reacting to Done reads the new tier and
            // reason.
            refresh(context)
            state = State.Done(measurement)
            return measurement
        } catch (e: Throwable) {
            // logw swallows its own errors, so logging cannot replace the original failure.
            logw("speed check failed: ${e::class.simpleName}: ${e.message}")
            // Some throwables carry no message; the class name is always
            // something.
            state = State.Failed(e.message ?: e.javaClass.simpleName)
            refresh(context)
            return null
        }
    }

    private fun measureOnce(context: Context): TranslationSpeedCheck.Measurement? {
        if (!TranslationModelStore.deviceHasMemory(context)) {
            // Below the memory floor is not a failure: the state goes back to Idle and the memory
            // notice comes from the MEMORY reason instead.
            state = State.Idle
            return null
        }
        val model = TranslationModelStore.file(context)
            ?: return null.also {
                // The state is set to Failed here, not Idle, so the caller's Measuring check
                // leaves it in place and the failure box is shown.
                state = State.Failed("no model")
            }

        // The engine is closed by measureWith even when the run throws; an exception from
        // openEngine itself lands in measureClaimed's catch.
        val measurement = measureWith(openEngine(model))
        logi(
            "measured ${measurement.engine}: %.1f tok/s, first token %.2fs, chrF %.1f"
                .format(measurement.tokensPerSecond, measurement.firstTokenSeconds, measurement.chrF),
        )
        // Only a completed run is stored; a throw before this line leaves the file as it was.
        TranslationSpeedCheck.store(speedFile(context), measurement)
        return measurement
    }

    /**
     * Run the full check against [engine] and close it afterwards, writing
     * nothing.
     */
    internal fun measureWith(engine: CheckEngine): TranslationSpeedCheck.Measurement =
        engine.use {
            TranslationSpeedCheck.run(
                engine = it,
                engineName = { ENGINE },
                modelId = { TranslationModelStore.activeModel().id },
                appVersion = "1.0.5",
            )
        }

    /**
     * Start a background check with no delay. Callers decide when to trigger
     * it.
     */
    fun startMeasuring(context: Context, retryAll: Boolean = false) {
        if (!claim()) return
        // The application context is kept so the background job holds no reference to an Activity.
        val appContext = context.applicationContext
        // The slot stays claimed across the hop: nothing else may slip in
        // and take it while the launch is in flight.
        background.launch { measureClaimed(appContext) }
    }

    /**
     * Localization key for the box to show under the current capability
     * notice, or null when no extra box is due. Stopped engine, then an
     * in-flight check, then the memory notice, then a terminal failure last of
     * all; Done contributes nothing, the tier notice is the whole message.
     */
    fun noticeKey(): String? = when {
        TranslationTiers.reason == TranslationTiers.Reason.ENGINE_STOPPED ->
            "settings.translation.engine.stopped"
        // An in-flight check outranks the memory notice and any earlier failure, but not a stopped
        // engine.
        state is State.Measuring -> "settings.translation.speed.measuring"
        TranslationTiers.reason == TranslationTiers.Reason.MEMORY ->
            "settings.translation.unsupported.memory"
        state is State.Failed -> "settings.translation.speed.failed"
        else -> null
    }

    // Logging is wrapped so a failure there (android.util absent in plain unit
    // tests) can never abort the check or the tier decision.
    private fun logi(message: String) {
        runCatching { Log.i(TAG, message) }
    }

    private fun logw(message: String) {
        runCatching { Log.w(TAG, message) }
    }
}
