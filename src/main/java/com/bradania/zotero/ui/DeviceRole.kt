package com.bradania.zotero.ui

/**
 * The app-shell role of a device.
 */
enum class DeviceRole {
    /**
     * When AUTO is not given a platform role, it resolves to MOBILE.
     */
    MOBILE, DESKTOP
}
