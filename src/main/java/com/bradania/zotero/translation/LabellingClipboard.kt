package com.bradania.zotero.translation

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/** Puts the translation label on text the user copies out. All label logic lives in
 * TranslationAILabel; this class is only the system-clipboard seam.
 */
internal class LabellingClipboard(
  private val system: Clipboard,
  private val label: TranslationAILabel,
) : Clipboard {
  /**
   * Reads pass straight through; only what is copied out gets the label.
   */
  override suspend fun getClipEntry(): ClipEntry? = system.getClipEntry()

  /**
   * Rewrites the text of the entry's first item with the label and sets it as a plain-text entry
   * under the same description label. An entry without text passes through unchanged.
   */
  override suspend fun setClipEntry(clipEntry: ClipEntry?) {
    val clip = clipEntry?.clipData
    // Only the first item is read; the relabelled entry carries that item's text alone.
    val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0)?.text?.toString() else null
    if (clip == null || text == null) {
      system.setClipEntry(clipEntry)
      return
    }
    // The entry is rebuilt as plain text, so only the description label and the labelled text
    // carry over.
    val labeled = ClipData.newPlainText(clip.description?.label, label.copied(text))
    system.setClipEntry(ClipEntry(labeled))
  }
}
