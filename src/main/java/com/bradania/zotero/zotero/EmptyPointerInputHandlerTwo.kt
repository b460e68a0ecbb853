/*
 * A shared, stateless pointer-input handler whose handling does nothing.
 */
package com.bradania.zotero.zotero

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object EmptyPointerInputHandlerTwo : PointerInputEventHandler {
  /**
   * Completes immediately; no pointer event is read, awaited or consumed.
   */
  override suspend fun PointerInputScope.invoke() {}
}
