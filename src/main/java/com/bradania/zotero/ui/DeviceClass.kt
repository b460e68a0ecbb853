package com.bradania.zotero.ui

/** Device class: e-ink, phone or tablet. */
enum class DeviceClass {
    /**
     * E-ink is checked first, so an e-ink tablet is E_INK, never TABLET.
     */
    E_INK, PHONE, TABLET
}
