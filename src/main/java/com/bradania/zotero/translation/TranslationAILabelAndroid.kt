/*
 * Builds the AI disclosure label from string resources and remembers it per context and settings
 * revision. A null label means copies stay unlabelled, so LabelledCopies then leaves the clipboard
 * alone.
 */
package com.bradania.zotero.translation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKey

/**
 * The label resource is only read when the settings show it, because current calls the lambda only
 * then.
 */
fun translationAILabel(context: Context): TranslationAILabel? =
  TranslationAILabel.current(
    label = { context.getString(R.string.reader_translation_ai_label) },
    appendedPattern = { context.getString(R.string.reader_translation_ai_label_appended, it) },
  )

@Composable
fun rememberTranslationAILabel(): TranslationAILabel? {
  val context = LocalContext.current
  val routed = OwnKey.live?.revision // recompute when the settings revision changes
  // A new settings revision rebuilds the label; a null OwnKey.live keys as null.
  return remember(context, routed) { translationAILabel(context) }
}

/**
 * Runs [content] with a clipboard that labels copies with [label]; with no label, [content] runs
 * unchanged.
 */
@Composable
fun LabelledCopies(label: TranslationAILabel?, content: @Composable () -> Unit) {
  if (label == null) return content()
  val base = LocalClipboard.current
  // Remembered per base clipboard and label, so recomposition reuses one wrapper.
  val clipboard = remember(base, label) { LabellingClipboard(base, label) }
  CompositionLocalProvider(LocalClipboard provides clipboard, content = content)
}
