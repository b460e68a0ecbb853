package com.bradania.zotero.keys

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View

// An invisible, focusable view that catches keys pre-IME and
// hands them to [onKey]; keys it does not consume continue
// along the normal dispatch path.

class KeyCatcherView(
    context: Context,
    private val onKey: (KeyEvent) -> Boolean,
) : View(context) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // No focus ring for an invisible view.
        defaultFocusHighlightEnabled = false
        // Not announced by accessibility services.
        importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_NO
        // It draws nothing.
        setWillNotDraw(true)
    }

    /**
     * Take focus only when nothing in the activity holds it
     * and this view is attached to a window.
     */
    fun takeSeatIfFree() {
        // A context that is not an Activity leaves focus alone.
        val activity = context as? Activity ?: return
        if (activity.currentFocus == null && isAttachedToWindow) {
            requestFocus()
        }
    }

    /**
     * onKey sees the key before the IME does. Only a false return passes it on to the normal
     * chain.
     */
    override fun dispatchKeyEventPreIme(
        event: KeyEvent,
    ): Boolean =
        onKey(event) || super.dispatchKeyEventPreIme(event)

}
