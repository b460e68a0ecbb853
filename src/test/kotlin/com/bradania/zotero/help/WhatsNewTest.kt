package com.bradania.zotero.help

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Which What's New cards a launch shows, from the last version seen. */
class WhatsNewTest {
    private fun cards(release: Int, count: Int) = (1..count).map { WhatsNewCard("r$release-$it", "icon", "slug") }

    private val catalog = WhatsNewCatalog(mapOf(4 to cards(4, 3), 5 to emptyList(), 6 to cards(6, 4)))

    @Test
    fun freshInstallAndSeenShowNothing() {
        val fresh = WhatsNew.atLaunch(null, catalog)
        assertFalse(fresh.show)
        assertEquals(6, fresh.recordNow)
        val seen = WhatsNew.atLaunch(6, catalog)
        assertFalse(seen.show)
        assertNull(seen.recordNow)
    }

    @Test
    fun updateShowsNewerReleasesNewestFirstCapped() {
        val launch = WhatsNew.atLaunch(3, catalog)
        assertEquals(listOf("r6-1", "r6-2", "r6-3", "r6-4", "r4-1"), launch.cards.map { it.id })
        assertEquals(2, launch.more)
        assertNull(launch.recordNow)
        // Only releases after the last one seen count; an empty release records and shows nothing.
        assertEquals(listOf("r6-1", "r6-2", "r6-3", "r6-4"), WhatsNew.atLaunch(5, catalog).cards.map { it.id })
        val empty = WhatsNew.atLaunch(4, WhatsNewCatalog(mapOf(4 to cards(4, 1), 5 to emptyList())))
        assertFalse(empty.show)
        assertEquals(5, empty.recordNow)
    }
}
