package com.bradania.zotero.reader

import com.bradania.zotero.billing.GatedAction

/**
 * Which tool the reader has armed, and the rules that depend on only that. One selection rather
 * than several flags, so two tools can never be armed at once.
 */
sealed interface ArmedTool {
    /**
     * ownsTouch lists every subtype with no else, so a new subtype will not compile until it is
     * handled there. gate and reveals fall to their else branches.
     */
    data object Pen : ArmedTool

    data object Eraser : ArmedTool

    data object Marker : ArmedTool

    /** A tool that places an annotation of [kind] where the page is tapped. */
    data class Place(val kind: PlaceKind) : ArmedTool

    enum class PlaceKind { STICKY, FREE_TEXT }

    /**
     * An area drag: either captures what's inside as an image, or builds an area highlight from the
     * marquee.
     */
    data class Area(val image: Boolean) : ArmedTool

    /** A markup hint of the given [kind]; it is not gated and owns no touches. */
    data class MarkupHint(
        val kind: String,
    ) : ArmedTool

    /** What arming this tool needs unlocked, or null when it needs nothing. */
    val gate: GatedAction?
        get() =
            when (this) {
                Pen -> GatedAction.PEN
                Eraser -> GatedAction.ERASER
                is MarkupHint -> null
                else -> GatedAction.CREATE_ANNOTATION
            }

    /**
     * False only for MarkupHint.
     */
    val gated: Boolean get() = gate != null

    /** The hidden layer that arming this tool reveals, or null when it reveals none. */
    val reveals: ReaderController.HideOption?
        get() =
            when (this) {
                // Matched by equality, so Area(image = false) and Place(STICKY) reveal nothing.
                Marker, Area(image = true) -> ReaderController.HideOption.MARKUP
                Place(PlaceKind.FREE_TEXT) -> ReaderController.HideOption.STICKY
                else -> null
            }

    /** Whether the tool draws ink. */
    val inks: Boolean get() = this is Pen || this is Eraser || this is Marker

    /** Whether the tool is only armed for a single interaction. */
    val transient: Boolean get() = this is Place || this is Area || this is MarkupHint

    /** Whether the tool takes over touches on the page; a MarkupHint does not. */
    val ownsTouch: Boolean
        get() =
            when (this) {
                is MarkupHint -> false
                is Pen, is Eraser, is Marker, is Place, is Area -> true
            }

    companion object {
        /** Pressing the tool that is already armed disarms it; any other press arms the pressed one. */
        fun toggled(
            current: ArmedTool?,
            pressed: ArmedTool,
        ): ArmedTool? = if (current == pressed) null else pressed

        /**
         * Where a stylus-button action lands.
         *
         * - TOGGLE_ERASER: switches pen and eraser; with neither armed it arms the pen when ink is
         *   enabled, otherwise nothing.
         * - PREVIOUS_TOOL: the last ink used; without one, the other of pen and eraser from the
         *   current tool, or the pen.
         * - NONE: a dead button.
         */
        fun stylusButtonTarget(
            action: StylusButtonAction,
            current: ArmedTool?,
            inkEnabled: Boolean,
            previousWasPen: Boolean?,
        ): ArmedTool? =
            when (action) {
                StylusButtonAction.TOGGLE_ERASER -> {
                    when {
                        // Pen and eraser swap even with ink disabled; inkEnabled only decides the
                        // case where neither is armed.
                        current == Pen -> Eraser
                        current == Eraser -> Pen
                        inkEnabled -> Pen
                        else -> null
                    }
                }
                // inkEnabled is ignored here, so this always yields an ink tool.
                StylusButtonAction.PREVIOUS_TOOL -> {
                    when (previousWasPen) {
                        true -> Pen
                        false -> Eraser
                        null ->
                            when (current) {
                                Pen -> Eraser
                                else -> Pen
                            }
                    }
                }
                StylusButtonAction.NONE -> null
            }
    }
}
