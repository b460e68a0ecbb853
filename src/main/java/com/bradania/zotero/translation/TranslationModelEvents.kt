package com.bradania.zotero.translation

/**
 * Replaceable hooks for translation-model events; both default to no-ops.
 *  - [afterInstall] — called after a model install
 *  - [remeasure] — called when the translation layout should be measured again
 */
object TranslationModelEvents {
    /**
     * Volatile makes a hook set on one thread visible to callers on others.
     */
    @Volatile var afterInstall: () -> Unit = {}
    @Volatile var remeasure: () -> Unit = {}
}
