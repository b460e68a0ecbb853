package com.bradania.zotero.edition

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Edition-aware string resolution for the Android app.
 *
 * String resources can hold different copy per edition through a naming convention:
 *
 *  - A key with no `<key>_read` twin is shared by both editions.
 *  - A key with a `<key>_read` twin is read from that twin in the Read edition and from the plain
 *    key in the Zotero edition.
 *
 * The desktop keys use a `.read` suffix instead (see [BradaniaEdition.key]).
 */
object EditionStrings {
    /**
     * Android resource name for [name] in the Read edition.
     */
    fun readName(name: String): String = name + BradaniaEdition.ANDROID_RESOURCE_SUFFIX

    /**
     * Maps an edition-tagged id to the id actually resolved, so the resource lookup runs once per
     * id per edition.
     */
    private val resolved = ConcurrentHashMap<Long, Int>()

    /**
     * The id to actually resolve for [id] under the running edition. In the Zotero edition this is
     * always [id]. Otherwise it is [id]'s `<key>`[BradaniaEdition.ANDROID_RESOURCE_SUFFIX] twin when
     * that resource exists, and [id] otherwise — so a missing twin degrades to the shared copy
     * rather than crashing.
     */
    fun resolve(
        context: Context,
        id: Int,
    ): Int {
        val edition = BradaniaEdition.current
        if (edition == BradaniaEdition.ZOTERO) return id
        // The edition ordinal goes in the high 32 bits and the id's raw bits in the low 32. The
        // mask stops a negative id from sign-extending over the ordinal. READ (ordinal 1) with id
        // 0x7F120003 gives 0x1_7F120003.
        val cacheKey = (edition.ordinal.toLong() shl 32) or (id.toLong() and 0xFFFFFFFFL)
        return resolved.getOrPut(cacheKey) {
            val resources = context.resources
            // An id with no resource entry makes getResourceEntryName throw, so that id is
            // returned as is.
            val base = runCatching { resources.getResourceEntryName(id) }.getOrNull() ?: return@getOrPut id
            val twin = resources.getIdentifier(readName(base), "string", context.packageName)
            // getIdentifier yields 0 when no twin exists.
            if (twin != 0) twin else id
        }
    }

    /** Clears the cached resource ids. */
    fun forgetForTests() {
        resolved.clear()
    }
}
