/*
 * A single stateless object serving as a pointer-input handler that ignores every gesture.
 */
package com.bradania.zotero.zotero

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object EmptyPointerInputHandlerThree : PointerInputEventHandler {
  /**
   * The body is empty, so the suspend call completes at once.
   */
  override suspend fun PointerInputScope.invoke() {}
}
