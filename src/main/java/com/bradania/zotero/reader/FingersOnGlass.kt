package com.bradania.zotero.reader

/**
 * How many fingers are on the display right now. Readable anywhere, written only from
 * within the module.
 */
class FingersOnGlass {
    /**
     * Starts at zero, meaning no fingers until the module writes a count.
     */
    var down = 0
        internal set
}
