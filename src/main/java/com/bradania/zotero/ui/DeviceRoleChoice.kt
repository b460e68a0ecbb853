package com.bradania.zotero.ui

/** The user's per-device intent; unknown raw values map to [AUTO]. */
enum class DeviceRoleChoice(val rawValue: String) {
    AUTO("auto"), MOBILE("mobile"), DESKTOP("desktop");

    companion object {
        /**
         * Matching is case-sensitive and null matches nothing, so "Mobile" or null becomes AUTO.
         */
        fun fromRawValue(raw: String?): DeviceRoleChoice =
            entries.firstOrNull { it.rawValue == raw } ?: AUTO
    }
}
