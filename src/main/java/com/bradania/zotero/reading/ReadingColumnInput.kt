package com.bradania.zotero.reading

import androidx.compose.ui.input.pointer.PointerType
import com.bradania.zotero.reader.ArmedTool
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.StylusButtonAction
import com.bradania.zotero.ui.AppPrefs

/**
 * The input-ownership rules for the reading column.
 *
 * [Companion.owner] is the routing itself: a plain function of its arguments that holds no state.
 */
class ReadingColumnInput(
    private val controller: ReaderController?,
    private val ink: ReadingInkController?,
) {

    /** Resolves the owner of one pointer down from the current tools and user settings. */
    fun owner(pointer: PointerType, secondaryButton: Boolean): ReadingColumnOwner =
        Companion.owner(
            pointer,
            secondaryButton,
            controller?.armedTool,
            ink?.takeIf { it.available }?.let { InkState(it.enabled, it.armed) },
            Prefs(
                AppPrefs.stylusOnlyInk,
                AppPrefs.stylusButtonAction == StylusButtonAction.TOGGLE_ERASER,
            ),
        )

    /** The user settings that decide who owns an input. */
    data class Prefs(val stylusOnlyInk: Boolean, val buttonErases: Boolean)

    /**
     * @param enabled         ink is turned on
     * @param armed           an explicit ink-tool lock, or null for follow-stylus autoswitch
     */
    data class InkState(val enabled: Boolean, val armed: ReadingInkController.Tool?)

    companion object {
        /**
         * Who may own one pointer down.
         *
         * Sticky and area tool modes take every pointer. An armed marker takes stylus input, and
         * finger or mouse input too unless ink is stylus-only.
         *
         * With ink available, [PointerType.Eraser] always erases, and the stylus side button erases
         * when the settings allow it. Follow-stylus autoswitch (no explicit lock): a stylus draws
         * while ink is enabled. Explicit lock: the eraser erases and the pen draws for any touch
         * that may ink. Anything else falls through to text selection.
         */
        fun owner(
            pointer: PointerType,
            secondaryButton: Boolean,
            tool: ArmedTool?,
            ink: InkState?,
            prefs: Prefs,
        ): ReadingColumnOwner {
            // An eraser end counts as pencil-like, so stylus-only ink never shuts it out.
            val pencilLike = pointer == PointerType.Stylus || pointer == PointerType.Eraser
            // Tool modes are checked first, so sticky and area take every pointer ahead of the
            // marker and ink.
            when (tool?.readingToolMode ?: ReadingToolMode.NONE) {
                ReadingToolMode.STICKY -> return ReadingColumnOwner.STICKY
                ReadingToolMode.AREA -> return ReadingColumnOwner.AREA
                ReadingToolMode.NONE -> Unit
            }
            if (tool == ArmedTool.Marker) {
                // With stylus-only ink, finger and mouse input is left to nobody.
                return if (!pencilLike && prefs.stylusOnlyInk) ReadingColumnOwner.NONE else ReadingColumnOwner.MARKER
            }
            // Ink is null when there is no ink controller or it is unavailable; then everything
            // other than the marker selects text.
            if (ink == null) return ReadingColumnOwner.SELECTION
            // The eraser end erases whatever the lock, even with ink turned off.
            if (pointer == PointerType.Eraser) {
                return ReadingColumnOwner.INK_ERASE
            }
            // Checked before the lock, so the side button erases even under a pen lock.
            if (pencilLike && secondaryButton && prefs.buttonErases) return ReadingColumnOwner.INK_ERASE
            // Stylus and eraser may always ink; finger and mouse only when ink is not stylus-only.
            val inkTouch = if (pencilLike) true else !prefs.stylusOnlyInk
            return when (ink.armed) {
                ReadingInkController.Tool.ERASER ->
                    if (inkTouch) ReadingColumnOwner.INK_ERASE else ReadingColumnOwner.SELECTION
                ReadingInkController.Tool.PEN ->
                    when {
                        !inkTouch -> ReadingColumnOwner.SELECTION
                        // A pen lock with ink turned off owns nothing.
                        ink.enabled -> ReadingColumnOwner.INK_DRAW
                        else -> ReadingColumnOwner.NONE
                    }
                // Without a lock, finger and mouse never draw, even when stylus-only is off.
                null -> if (pencilLike && ink.enabled) ReadingColumnOwner.INK_DRAW else ReadingColumnOwner.SELECTION
            }
        }
    }
}
