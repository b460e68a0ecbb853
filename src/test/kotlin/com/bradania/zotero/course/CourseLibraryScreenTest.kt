package com.bradania.zotero.course

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.ai.PaperCardField
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The course library: the chosen field pins its week paper, which opens installed with its lesson. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class CourseLibraryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theWeekPaperIsPinnedAndOpensWithItsLesson() {
        AndroidCourse.resetForTests()
        val opened = mutableListOf<CoursePaper>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CourseLibraryScreen(onOpenCourse = { opened += it }, onOpenLocalPdf = null, onOpenSettings = null)
        }
        val title = "Counting Heads: Is a Classroom Coin Fair?"
        compose.onNodeWithText(app.getString(R.string.course_week_pick)).assertDoesNotExist()

        compose.onNodeWithText(app.getString(R.string.course_field_choose)).performClick()
        compose.onNodeWithText(app.getString(R.string.course_field_math)).performClick()
        compose.onNodeWithText(app.getString(R.string.course_week_pick)).assertExists()
        compose.onNodeWithText(title).performClick()

        val paper = opened.single()
        assertEquals(paper.id, AndroidCourse.weekPaper(app)!!.id)
        val open = AndroidCourse.openPaper(app, paper)!!
        assertEquals(title, open.title)
        assertArrayEquals(app.assets.open("course/math-fair-coins/paper.pdf").readBytes(), open.file.readBytes())
        val lesson = AndroidCourse.material(app, open.file)!!.lesson!!
        val card = lesson.paperCard()!!
        assertEquals(4, card.passages.size)
        assertTrue(card.sentences(PaperCardField.FINDINGS).single().text.startsWith("1521 of 3000"))
    }
}
