package com.bradania.zotero.reader

import androidx.annotation.StringRes
import com.bradania.zotero.R

/**
 * What a stylus side-button press does when the pen draws.
 */
enum class StylusButtonAction(@StringRes val label: Int) {
    /** Toggle the eraser. */
    TOGGLE_ERASER(R.string.settings_stylus_button_eraser),

    /** One press to the tool before this one. */
    PREVIOUS_TOOL(R.string.settings_stylus_button_previous),

    /**
     * The press does nothing. Each label is the settings string shown for that choice.
     */
    NONE(R.string.settings_stylus_button_none);
}
