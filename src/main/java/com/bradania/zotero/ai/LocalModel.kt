/*
 * Runs all on-device model work on one low-priority daemon thread and keeps at most one opened
 * model, reused while the model file path is unchanged. Users bracket their use with acquire and
 * release. When the count reaches zero, a close is queued on that same thread, and the close
 * checks the count again. Both complete and translateUnit open the model lazily, stop generation
 * when their coroutine is cancelled, and turn other failures into TextGenerationException reasons.
 */
package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.translation.LlamaTranslator
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationUnitRun
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one holder of the on-device model.
 *
 * Users share the instance, refcounted: it is closed only once nothing holds it.
 *
 * Every job runs on one dedicated thread, so callers can never interleave two uses of the bridge.
 */
object LocalModel {
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bradania-ai-model").apply {
            // As a daemon, this thread does not keep the process alive.
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher)
    /**
     * These are read and written only inside jobs on the model thread, which is why they need no
     * lock.
     */
    private var translator: LlamaTranslator? = null
    private var openPath: String? = null
    private var users = 0

    @Synchronized
    fun acquire() {
        users++
    }

    @Synchronized
    fun release() {
        // An extra release leaves the count at zero instead of going negative, so the next acquire
        // still counts from zero.
        users = (users - 1).coerceAtLeast(0)
        if (users == 0) {
            scope.launch { closeIfUnused() }
        }
    }

    /** Free the model when, and only when, nothing holds it. */
    private fun closeIfUnused() {
        // Takes the same lock as acquire, so an acquire made after the close was queued keeps the
        // model open.
        if (synchronized(this) { users } > 0) return
        translator?.close()
        translator = null
        openPath = null
    }

    suspend fun complete(context: Context, system: String, user: String): String = withContext(dispatcher) {
        // The job is captured so the model's stop check can poll whether the calling coroutine is
        // still active.
        val job = coroutineContext.job
        val model = open(context)
        try {
            model.complete(system, user) { !job.isActive }.text
        } catch (e: CancellationException) {
            // Rethrown as is so that cancellation is not wrapped as FAILED. The catch order
            // matters: specific cases come before Exception.
            throw e
        } catch (e: TextGenerationException) {
            throw e
        } catch (e: LlamaTranslator.PromptTooLong) {
            throw TextGenerationException(TextGenerationException.Reason.PROMPT_TOO_LONG, e)
        } catch (e: Exception) {
            throw TextGenerationException(TextGenerationException.Reason.FAILED, e)
        }
    }

    /** Runs one translation unit on the model thread, like [complete]. */
    suspend fun translateUnit(
        context: Context,
        request: TranslationUnitRun.Request,
        isCancelled: () -> Boolean = { false },
        onText: (String) -> Unit = {},
    ): TranslationUnitRun.Result = withContext(dispatcher) {
        val job = coroutineContext.job
        val model = open(context)
        try {
            TranslationUnitRun(model).run(request, { !job.isActive || isCancelled() }, onText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: TextGenerationException) {
            throw e
        } catch (e: LlamaTranslator.PromptTooLong) {
            throw TextGenerationException(TextGenerationException.Reason.PROMPT_TOO_LONG, e)
        } catch (e: Exception) {
            throw TextGenerationException(TextGenerationException.Reason.FAILED, e)
        }
    }

    private fun open(context: Context): LlamaTranslator {
        val file = TranslationModelStore.file(context)
            ?: throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE)
        // The model is reused only for the same file path, so a switch of active model closes the
        // old one first.
        translator?.takeIf { openPath == file.path }?.let { return it }
        translator?.close()
        translator = null
        val opened = try {
            LlamaTranslator.open(file.path, TranslationModelStore.activeModel().id)
        } catch (e: Exception) {
            // Any open failure reports UNAVAILABLE, and the underlying exception is not attached.
            throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE)
        }
        translator = opened
        openPath = file.path
        return opened
    }
}
