package com.bradania.zotero.ai

/**
 * Which engine runs the AI's tasks on this device.
 */
enum class AIEngine(val wire: String) {
    /**
     * Stored values are matched by wire, so renaming one makes saved settings read back as
     * THIS_DEVICE through of().
     */
    THIS_DEVICE("thisDevice"),

    OWN_KEY("ownKey");

    /**
     * The snake_case form used for analytics, distinct from the persisted ([wire]) one.
     */
    val analyticsWire: String
        get() = when (this) {
            THIS_DEVICE -> "this_device"
            OWN_KEY -> "own_key"
        }

    companion object {
        /** An unrecognized persisted value falls back to [THIS_DEVICE]. */
        fun of(wire: String?): AIEngine = entries.firstOrNull { it.wire == wire } ?: THIS_DEVICE
    }
}
