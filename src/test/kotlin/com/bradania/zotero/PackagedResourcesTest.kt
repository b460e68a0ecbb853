/*
 * Checks under Robolectric that each int field of R.string resolves, through the app's resources,
 * to the text of the same-named string parsed straight from strings.xml, both plain and formatted
 * with arguments built from its placeholders; then checks one plural and two resource entry names.
 * The XML is read apart from the resource table, so the two sources are compared.
 */
package com.bradania.zotero

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** The packaged resource table matches R.java and strings.xml. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PackagedResourcesTest {
    /**
     * Matches positional placeholders such as %1$s or %2$d; group 2 is the conversion letter,
     * which picks an argument of matching type.
     */
    private val placeholder = Regex("%(\\d+)\\$([sd])")

    /** strings.xml as name to value, with Android's escapes undone. */
    private fun declaredStrings(): Map<String, String> {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("src/main/res/values/strings.xml"))
        val nodes = doc.getElementsByTagName("string")
        return (0 until nodes.length).associate { i ->
            val e = nodes.item(i) as Element
            // The regex drops each backslash and keeps the character after it, so \' becomes '; a
            // name given twice keeps its last value.
            e.getAttribute("name") to e.textContent.replace(Regex("\\\\(.)"), "$1")
        }
    }

    @Test
    fun everyStringIdResolvesToItsValueWithItsArguments() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val declared = declaredStrings()
        // Only the primitive int fields are string ids; they are static, so getInt(null) reads
        // them.
        val ids = R.string::class.java.declaredFields.filter { it.type == Int::class.javaPrimitiveType }
        // Guards against reflection finding few or no ids, which would let the loop pass
        // vacuously.
        assertTrue(ids.size > 2000)
        for (field in ids) {
            val id = field.getInt(null)
            val value = declared[field.name] ?: error("${field.name} is not in strings.xml")
            assertEquals(field.name, value, app.getString(id))
            // "%1$s of %2$d" gives ["x", 7], so both sides should read "x of 7".
            val args = placeholder.findAll(value).map<MatchResult, Any> { m ->
                if (m.groupValues[2] == "d") 7 else "x"
            }.toList().toTypedArray()
            assertEquals(field.name, String.format(value, *args), app.getString(id, *args))
        }
        // Quantity 3 with argument 3: the chosen plural form must put the number into its text.
        assertEquals(
            app.resources.getQuantityString(R.plurals.purchase_title_trial, 3, 3).contains("3"),
            true,
        )
        assertEquals("ic_launcher_monochrome", app.resources.getResourceEntryName(R.drawable.ic_launcher_monochrome))
        assertEquals("file_paths", app.resources.getResourceEntryName(R.xml.file_paths))
    }
}
