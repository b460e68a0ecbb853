package com.bradania.zotero.keys

import android.app.Application
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.ui.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Keyboard shortcuts: a key press reaches the handler of the action the user's map binds it to. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class KeyDispatcherTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun ctrl(keyCode: Int) =
        Chord.of(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON))

    /** A handler that takes every action it is offered and notes it in [fired]. */
    private fun recordInto(fired: MutableList<KeyAction>) = object : KeyHandler {
        override fun handle(action: KeyAction, chord: Chord): Boolean = fired.add(action)
    }

    @Test
    fun reboundChordReachesTheReaderHandler() {
        AppPrefs.init(app)
        val dispatcher = KeyDispatcher.shared
        AppPrefs.updateKeyMap(KeyMap.factory.assign(KeyAction.FIND, ctrl(KeyEvent.KEYCODE_J)!!))
        val fired = mutableListOf<KeyAction>()
        val unregister = dispatcher.register(KeyScope.PAPER, handler = recordInto(fired))
        dispatcher.front = KeyFront.READER_PDF

        assertTrue(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_J)))
        assertEquals(listOf(KeyAction.FIND), fired)
        // The key's release is swallowed too, so the view never sees half a shortcut.
        assertTrue(dispatcher.release(KeyEvent.KEYCODE_J))
        // The old chord no longer finds: the user moved it.
        assertFalse(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_F)))
        unregister()
        AppPrefs.updateKeyMap(KeyMap.factory)
    }

    @Test
    fun typingKeepsPlainKeysAndReadingModeSkipsPaperOnlyActions() {
        AppPrefs.init(app)
        val dispatcher = KeyDispatcher(map = { KeyMap.factory })
        val fired = mutableListOf<KeyAction>()
        dispatcher.register(KeyScope.PAPER, handler = recordInto(fired))
        dispatcher.register(KeyScope.READING, handler = recordInto(fired))
        dispatcher.front = KeyFront.READER_PDF
        dispatcher.textFocused = { true }
        // A plain H (highlight) goes to the text field while one has focus.
        assertFalse(dispatcher.dispatch(Chord(keyCode = KeyEvent.KEYCODE_H)))
        dispatcher.textFocused = { false }
        assertTrue(dispatcher.dispatch(Chord(keyCode = KeyEvent.KEYCODE_H)))
        // In reading mode, Ctrl+D is the reading bookmark, not the PDF one.
        dispatcher.front = KeyFront.READER_READING
        assertTrue(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_D)))
        assertEquals(listOf(KeyAction.HIGHLIGHT, KeyAction.READING_BOOKMARK), fired)
    }

    @Test
    fun heldKeyNoHandlerTakesGoesOnToTheView() {
        AppPrefs.init(app)
        val dispatcher = KeyDispatcher(map = { KeyMap.factory })
        val declines = object : KeyHandler {
            override fun handle(action: KeyAction, chord: Chord): Boolean = false
        }
        dispatcher.register(KeyScope.PAPER, handler = declines)
        dispatcher.front = KeyFront.READER_PDF
        // Find does not repeat, but a hold no handler takes reaches the view on every repeat.
        assertFalse(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_F)))
        assertFalse(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_F), repeat = true))
        // Once a handler took the first press, its repeats are swallowed and not handled again.
        val fired = mutableListOf<KeyAction>()
        dispatcher.register(KeyScope.PAPER, handler = recordInto(fired))
        assertTrue(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_F)))
        assertTrue(dispatcher.dispatch(ctrl(KeyEvent.KEYCODE_F), repeat = true))
        assertEquals(listOf(KeyAction.FIND), fired)
    }
}
