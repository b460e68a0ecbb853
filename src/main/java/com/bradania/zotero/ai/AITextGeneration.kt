package com.bradania.zotero.ai

/**
 * Which [TextGenerator] runs a small text task on this device.
 */
object AITextGeneration {
    /**
     * The generator for the current engine: an own-key one when [settings] has a ready endpoint,
     * else [local].
     */
    fun current(
        settings: OwnKeySettings? = OwnKey.live,
        local: () -> TextGenerator,
    ): TextGenerator {
        // With no settings or no ready endpoint, the task falls back to local().
        val endpoint = settings?.readyEndpoint()
        return if (settings != null && endpoint != null) OwnKeyTextGenerator(endpoint, settings) else local()
    }
}
