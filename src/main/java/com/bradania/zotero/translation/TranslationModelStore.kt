package com.bradania.zotero.translation

import android.app.ActivityManager
import android.content.Context
import com.bradania.zotero.ui.singletonIntStateOf
import java.io.File

/**
 * The on-device translation model: which one is active, where its file lives,
 * and whether the device can run it.
 */
object TranslationModelStore {
    /** The models this build offers. */
    val MODELS: List<TranslationModel> = listOf(TranslationModelCatalog.QWEN3_4B)

    /** Bumped by [changed]; read in [file] so observing Compose surfaces recompose. */
    private val revisionState = singletonIntStateOf(0)
    private var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }

    /** True while the model file is being changed; [file] reports none meanwhile. */
    @Volatile var changing: Boolean = false

    /** The first published model. */
    val DEFAULT: TranslationModel get() = MODELS.first { it.published }
    /**
     * DEFAULT throws if no model is published, so every caller of selectedModel and activeModel
     * does as well.
     */
    fun selectedModel(): TranslationModel = DEFAULT
    fun activeModel(): TranslationModel = selectedModel()

    /** Total RAM below which the model is not run. */
    const val MINIMUM_MEMORY_BYTES = 7_000_000_000L

    fun directory(context: Context) = File(context.filesDir, "models")

    /** The model files changed: readers of [file] re-evaluate. */
    fun changed() { revision++ }

    /** The active model's file, null while absent or while [changing]. */
    fun file(context: Context): File? {
        // The read registers this call as a snapshot reader, so changed() invalidates it.
        @Suppress("UNUSED_EXPRESSION") revision // recompose state readers on change
        if (changing) return null
        // takeIf(File::isFile) gives null for a missing path and for a directory.
        return File(directory(context), activeModel().fileName).takeIf(File::isFile)
    }

    /** Whether the device's total RAM meets [MINIMUM_MEMORY_BYTES]. */
    fun deviceHasMemory(context: Context): Boolean {
        // When no ActivityManager is available, the device counts as lacking memory, and nothing
        // is cached.
        val total = totalMemory(context) ?: return false
        return total >= MINIMUM_MEMORY_BYTES
    }

    /** Total RAM, cached after the first read; -1 until then. */
    @Volatile
    private var totalMemoryBytes: Long = -1L

    private fun totalMemory(context: Context): Long? {
        // The cache uses -1 as its unset value. Concurrent first calls may each query the
        // ActivityManager before one write lands.
        if (totalMemoryBytes >= 0L) return totalMemoryBytes
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        return ActivityManager.MemoryInfo()
            .also(activityManager::getMemoryInfo)
            .totalMem
            .also { totalMemoryBytes = it }
    }

    /**
     * Whether the device can run the model: enough memory, plus, when asked,
     * an available engine ([engine]) and a supported speed tier ([speed]).
     */
    fun modelRuns(context: Context, engine: Boolean = true, speed: Boolean = true): Boolean =
        deviceHasMemory(context) && (!engine || LlamaRuntime.available) &&
            (!speed || TranslationTiers.current != TranslationTier.UNSUPPORTED)

    /** Ready = runnable and the model is on disk. */
    fun ready(context: Context): Boolean = modelRuns(context, speed = false) && file(context) != null
}
