/*
 * Calls TranslationThermal.stop with the context given at construction each time the Compose
 * effect is disposed.
 */
package com.bradania.zotero.reading

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.translation.TranslationThermal

/** Stops [TranslationThermal] on dispose. */
internal class TranslationThermalEffect(private val context: Context) : DisposableEffectResult {
    override fun dispose() = TranslationThermal.stop(context)
}
