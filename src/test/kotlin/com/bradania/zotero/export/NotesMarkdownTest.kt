/*
 * Builds a paper's notes bundle from annotations and a block tree with `NotesBundleBuilder.build`.
 * It then renders the bundle with the Obsidian flavour of `MarkdownNotesRenderer` and compares the
 * output with exact text. Each annotation is placed under the section of the block whose quad
 * contains it on the same page. The second test checks this with two side-by-side columns, which a
 * match on height alone would confuse. The first test also fixes the build time and the front
 * matter lines, so the comparison is deterministic.
 */
package com.bradania.zotero.export

import android.app.Application
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A paper's notes as Markdown, through the two steps the paper export takes: the bundle
 * ([NotesBundleBuilder.build]) and the Obsidian rendering ([MarkdownNotesRenderer]), as [ExportService.notesMarkdown] calls them.
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class NotesMarkdownTest {
    @Test
    fun notesAreQuotedUnderTheirSectionsWithCitationsAndFrontMatter() {
        // Gives a first author, a year and a title. The expected citekey "lovelace2021graph" joins
        // the surname, the year and the first title word.
        val paper = NotesBundleBuilder.Paper(
            fileId = "ATT1", title = "Graph Networks", authors = listOf("Lovelace, Ada"), year = 2021,
            doi = "10.1/x", zoteroItemKey = "ITEM1",
        )
        // A box 200 points wide and 10 points tall, whose upper edge is at `top`.
        fun rect(page: Int, top: Float) = NotesStructure.Rect(page, 100f, top - 10f, 300f, top)
        val annotations = listOf(
            // Given out of reading order: the method note on page 2 first.
            NotesBundleBuilder.Annotation("n1", "sticky_note", listOf(rect(2, 600f)), "check the sampling", null, 0, "2024-01-01T00:00:00Z"),
            NotesBundleBuilder.Annotation("h1", "highlight", listOf(rect(1, 700f)), "graphs are everywhere", "key claim", 0xFFFFD400.toInt(), null),
        )
        val structure = NotesStructure.fromAstJson(
            """{"blocks":[
              {"id":"b1","kind":"paragraph","sectionPath":["Introduction"],"quads":[{"page":1,"top_left":{"x":90,"y":720},"bottom_right":{"x":320,"y":650}}]},
              {"id":"b2","kind":"paragraph","sectionPath":["Methods"],"quads":[{"page":2,"top_left":{"x":90,"y":620},"bottom_right":{"x":320,"y":580}}]}]}""",
        )
        // The build time is fixed, so the bundle does not depend on the clock.
        val bundle = NotesBundleBuilder.build(paper, annotations, structure, "Android (test)", Instant.parse("2024-02-03T04:05:06Z"))
        val markdown = MarkdownNotesRenderer(MarkdownNotesRenderer.Flavor.OBSIDIAN).render(bundle.items.single(), bundle)

        // Skips the first line and compares the next four front matter fields in this order.
        assertEquals(
            listOf("title: \"Graph Networks\"", "citekey: lovelace2021graph", "doi: 10.1/x", "zotero: zotero://select/library/items/ITEM1"),
            markdown.lines().drop(1).take(4),
        )
        // Everything after the title heading: the citation line, then one section per heading.
        val body = markdown.substringAfter("# Graph Networks\n\n")
        // The highlight sits at y 690–700 on page 1, inside b1's 650–720, so it goes under
        // Introduction, with its comment after the quote. The note sits at 590–600 on page 2,
        // inside b2's 580–620, so it goes under Methods and is written inline with its page
        // citation. Introduction comes first even though the note was given first.
        assertEquals(
            "Lovelace (2021) — [[lovelace2021graph]] · [Zotero](zotero://select/library/items/ITEM1) · [doi:10.1/x](https://doi.org/10.1/x)\n\n" +
                "## Introduction\n\n> graphs are everywhere\n> — [[lovelace2021graph]], p. 1\n\nkey claim\n\n" +
                "## Methods\n\ncheck the sampling ([[lovelace2021graph]], p. 2)\n\n",
            body,
        )
    }

    /** A sticky note in the right column of a two-column page goes under the right column's section, not the left block level with it. */
    @Test
    fun aNoteInTheRightColumnGoesUnderThatColumnsSection() {
        // Two columns on page 1 at the same height: b1 spans x 50–290 and b2 spans x 310–550, both
        // from y 500 to 700.
        val structure = NotesStructure.fromAstJson(
            """{"blocks":[
              {"id":"b1","kind":"paragraph","sectionPath":["Introduction"],"quads":[{"page":1,"top_left":{"x":50,"y":700},"bottom_right":{"x":290,"y":500}}]},
              {"id":"b2","kind":"paragraph","sectionPath":["Methods"],"quads":[{"page":1,"top_left":{"x":310,"y":700},"bottom_right":{"x":550,"y":500}}]}]}""",
        )
        // The note runs from x 400 to 420 and from y 590 to 610, so only b2 contains it
        // horizontally.
        val note = NotesBundleBuilder.Annotation("n1", "sticky_note", listOf(NotesStructure.Rect(1, 400f, 590f, 420f, 610f)), "check", null, 0, null)
        // Built with only a file id and a title, and no explicit time.
        val bundle = NotesBundleBuilder.build(NotesBundleBuilder.Paper("ATT1", "Graph Networks"), listOf(note), structure, "Android (test)")
        assertEquals(listOf("Methods"), bundle.notes.single().sectionPath)
    }
}
