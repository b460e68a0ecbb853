/*
 * Keeps the last measured tool-rail slot count in a Compose int state, so readers in composition
 * see updates.
 */
package com.bradania.zotero.reader

import androidx.compose.runtime.MutableIntState
import com.bradania.zotero.ui.singletonIntStateOf

internal object ToolRailCapacity {
    /** Last measured tool-rail slot count; starts at 6. */
    private val lastState: MutableIntState = singletonIntStateOf(6)
    /**
     * Reads and writes pass straight through to lastState.
     */
    var last: Int
        get() = lastState.intValue
        set(value) { lastState.intValue = value }
}
