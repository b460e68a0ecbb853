package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.translation.TranslationModelStore

/**
 * Android-side conveniences over [OnDeviceAI]'s logic, supplying the facts it needs: whether the
 * on-device model is offered, whether a model file is present, and which engine is live.
 */
object AndroidOnDeviceAI {
    /**
     * Whether the on-device model runs here at all.
     */
    fun offered(context: Context): Boolean = TranslationModelStore.modelRuns(context, false)

    /**
     * Recomputed on every call, so isOffered sees a model file that appeared or an engine switched
     * since. A null OwnKey.live counts as no own-key engine.
     */
    fun status(context: Context): OnDeviceAI.Status =
        OnDeviceAI.status(
            offered = offered(context),
            installed = TranslationModelStore.file(context) != null,
            ownKey = OwnKey.live?.activeEngine() == AIEngine.OWN_KEY,
        )

    /** Whether any AI engine is offered on this device. */
    fun isOffered(context: Context): Boolean = status(context) != OnDeviceAI.Status.UNAVAILABLE

    /**
     * Resolves the generator for this device: the own key when configured and ready, else the
     * on-device [LocalTextGenerator].
     */
    fun generator(context: Context): TextGenerator =
        AITextGeneration.current { LocalTextGenerator(context) }
}
