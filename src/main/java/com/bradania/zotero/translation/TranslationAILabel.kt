package com.bradania.zotero.translation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeySettings

/**
 * The AI disclosure shown when [OwnKeySettings.isMainland]: a trailing label after translations,
 * and clipboard copies labelled likewise.
 */
class TranslationAILabel internal constructor(
  val label: String,
  private val appendedPattern: (String) -> String,
) {
  /** [text] with the label appended through the appended pattern. */
  fun appended(text: String): String = appendedPattern(text)

  /**
   * Where the label starts in [appended] [text]: the length of [text] when the pattern puts the
   * label after it, or null otherwise.
   */
  fun labelStart(text: String): Int? = if (appended(text).startsWith(text)) text.length else null

  /**
   * [selected] as it goes to the clipboard: any trailing label fragment after the last
   * [ROW_GAP] is dropped and the label appended once; a blank selection or the label alone
   * copies just the label.
   */
  fun copied(selected: String): String {
    var core = selected
    // Drop what follows the last separator when it is the start of the label.
    val tail = core.lastIndexOf(ROW_GAP)
    if (tail >= 0 && label.startsWith(core.substring(tail + 1))) {
      core = core.substring(0, tail)
    }
    // Copying the label itself copies the label, not the label with itself appended.
    return if (core.isBlank() || core.trim() == label) label else appended(core)
  }

  /**
   * copied() strips after ROW_GAP, the separator labelledTranslation() writes, so labels on screen
   * and on the clipboard line up.
   */
  companion object {
    /** The separator set between a translation and its label. */
    const val ROW_GAP = "\u2002"

    /**
     * A null settings, or one not mainland, never shows the label.
     */
    fun shows(settings: OwnKeySettings?): Boolean = settings?.isMainland == true

    /**
     * The disclosure a surface sets right now, or null when [settings] don't show it. [label] is
     * only called when it's shown.
     */
    fun current(
      label: () -> String,
      appendedPattern: (String) -> String,
      settings: OwnKeySettings? = OwnKey.live,
    ): TranslationAILabel? =
      if (shows(settings)) TranslationAILabel(label(), appendedPattern) else null
  }
}

/**
 * [text] followed, when [label] is set, by [TranslationAILabel.ROW_GAP] and the label in
 * [labelStyle].
 */
fun labelledTranslation(
  text: String,
  label: TranslationAILabel?,
  labelStyle: SpanStyle,
): AnnotatedString =
  buildAnnotatedString {
    append(text)
    // The label follows ROW_GAP here, matching what copied() strips when this text is copied back.
    if (label != null) {
      append(TranslationAILabel.ROW_GAP)
      withStyle(labelStyle) { append(label.label) }
    }
  }

@Composable
fun aiLabelStyle(fontSize: TextUnit): SpanStyle =
  SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = fontSize)
