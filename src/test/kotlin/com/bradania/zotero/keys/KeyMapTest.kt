package com.bradania.zotero.keys

import android.app.Application
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rebinding: one chord does one thing in a scope, reset takes the factory chords back, and the map survives storage. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class KeyMapTest {
    private val ctrlF = Chord(ctrl = true, keyCode = KeyEvent.KEYCODE_F)

    @Test
    fun assignTakesTheChordFromClashingActionsOnlyAndResetGivesItBack() {
        val moved = KeyMap.factory.assign(KeyAction.ZOOM_IN, ctrlF)
        assertEquals(KeyAction.ZOOM_IN, moved.actionFor(KeyScope.PAPER, ctrlF))
        assertTrue(moved.chordsOf(KeyAction.FIND).isEmpty())
        // The reading page's find is in another scope and keeps Ctrl+F.
        assertEquals(KeyAction.READING_FIND, moved.actionFor(KeyScope.READING, ctrlF))

        val reset = moved.reset(KeyAction.FIND)
        assertEquals(KeyAction.FIND, reset.actionFor(KeyScope.PAPER, ctrlF))
        assertTrue(reset.chordsOf(KeyAction.ZOOM_IN).isEmpty())
        assertEquals(reset, KeyMap.decode(reset.encode()))
    }

    @Test
    fun refusedChordsLeaveTheMapAlone() {
        // A plain letter on an action without plain keys, and a fixed action.
        assertSame(KeyMap.factory, KeyMap.factory.assign(KeyAction.BOOKMARK, Chord(keyCode = KeyEvent.KEYCODE_B)))
        assertSame(KeyMap.factory, KeyMap.factory.unbind(KeyAction.ESCAPE))
        assertEquals(KeyMap.factory, KeyMap.decode("paper.find=bogus;nope=ck34"))
    }
}
