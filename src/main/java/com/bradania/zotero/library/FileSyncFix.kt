package com.bradania.zotero.library

import com.bradania.zotero.R

/**
 * The one thing a notice can offer as a fix.
 *
 * [wire] is the stable string form of a fix; [of] reads it back.
 */
enum class FileSyncFix(val wire: String, val label: Int) {
    /** "Choose base folder". */
    CHOOSE_FOLDER("choose_folder", R.string.linked_base_choose),

    /** "Locate it". */
    LOCATE("locate", R.string.linked_locate),

    /** "Open WebDAV settings". */
    OPEN_SETTINGS("open_settings", R.string.webdav_open_settings),

    /** "Set up WebDAV…". */
    SET_UP_WEBDAV("set_up_webdav", R.string.webdav_set_up),

    /** "Try again". */
    RETRY("retry", R.string.library_retry);

    companion object {
        /**
         * An unknown or empty string gives null instead of throwing; matching uses wire, not the
         * enum name, so renaming a constant keeps stored strings readable.
         */
        fun of(wire: String?): FileSyncFix? = entries.firstOrNull { it.wire == wire }
    }
}
