package com.bradania.zotero.ui

/**
 * Dark/light appearance. [SYSTEM] follows the platform.
 */
enum class Appearance {
    /**
     * Only SYSTEM defers to the platform setting, while LIGHT and DARK override it.
     */
    SYSTEM, LIGHT, DARK
}
