/*
 * Builds a small table of paper cards for on-device viewing: a few made-up papers whose cards are
 * written as ink sidecar JSON into a cache folder, plus a row for the bundled sample paper whose
 * card is kept in memory. rows runs on the IO dispatcher. It extracts the sample paper, writes the
 * probe sidecars through write, passes the returned papers to PaperCardTable.rows, then orders
 * every row together. Show gathers those rows into Compose state and shows a dialog with a link. A
 * second table dialog opens only once rows exist and the link was tapped. Choosing a row closes
 * the probe and hands a NoteSource to ThemeReveals.open.
 */
package com.bradania.zotero.ai

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.SamplePaper
import com.bradania.zotero.themes.ThemeReveals
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows [PaperCardTable] on a device: made-up probe papers plus the bundled sample paper, shown
 * through the reader's own table and dialog.
 *
 * The probe writes each probe paper's card into an ink sidecar, while one row uses the bundled
 * paper on disk.
 */
internal object PaperCardTableProbe {

    /** Reached with an extra of this name. */
    const val EXTRA = "paperCardTableProbe"

    private const val TAG = "PaperCardTableProbe"
    /**
     * Model label that card puts into every card, so probe and sample cards all report the same
     * modelID.
     */
    private const val MODEL = "Qwen3 4B (Q4_K_M)"

    /** Writes the non-bundled rows' sidecars and returns their papers. Pure file work. */
    fun write(folder: File): List<PaperCardSidecar.Paper> {
        // Creates the folder and any missing parents before the sidecars are written into it.
        folder.mkdirs()
        // Each triple destructures into id, (title, year) and card. One sidecar is written and one
        // Paper returned per entry, in the order of others.
        return others.map { (id, meta, card) ->
            val pdf = File(folder, "$id.pdf")
            // The envelope holds schema 3, the id, an empty pdf array and the card. cardJson
            // returns bytes, which are decoded as UTF-8 and parsed again so the card nests as a
            // JSON object rather than as a quoted string.
            val envelope = JSONObject()
                .put("schema", 3).put("fileId", id).put("pdf", JSONArray())
                .put("paperCard", JSONObject(PaperCardSidecar.cardJson(card, 1_759_900_000L, null).toString(Charsets.UTF_8)))
            // The sidecar is named after the id, e.g. PROBE-1.bradania-ink.json next to the
            // PROBE-1.pdf path. writeText replaces a file left by an earlier run. No PDF file
            // itself is written.
            File(folder, "$id.bradania-ink.json").writeText(envelope.toString())
            // Every probe paper gets the same two authors. The title comes from meta.first and the
            // year from meta.second.
            PaperCardSidecar.Paper(id, pdf, meta.first, listOf("A. Researcher", "B. Reader"), meta.second)
        }
    }

    /** Builds the probe's rows, the bundled-paper one included, off the main thread. */
    suspend fun rows(context: Context): List<PaperCardTableRow> = withContext(Dispatchers.IO) {
        // The returned File supplies the sample row's fileId and documentId below.
        val bundled = SamplePaper.ensureExtracted(context)
        val probes = PaperCardTable.rows(
            papers = write(File(context.cacheDir, "paper-card-probe")),
            shelf = PaperCardShelf(local = null),
        )
        // fileId strips a trailing ".pdf" from the bundled file's name, so "x.pdf" becomes "x". A
        // name without that suffix is kept whole. Title, authors and year are fixed here, and the
        // card is sampleCard.
        val sample = PaperCardTableRow(
            fileId = bundled.name.removeSuffix(".pdf"),
            documentId = CitedPapers.localId(bundled),
            title = "BERT: Pre-training of Deep Bidirectional Transformers for Language Understanding",
            authors = listOf("Jacob Devlin", "Ming-Wei Chang", "Kenton Lee", "Kristina Toutanova"),
            year = 2018,
            card = sampleCard,
        )
        // The sample row is appended after the probe rows and the two are ordered together, so its
        // final place comes from PaperCardTable.ordered, not from this list.
        PaperCardTable.ordered(probes + sample)
    }

    /** Shows a dialog with a link to the probe table; tapping a row closes it and opens the paper at that page. */
    @Composable
    fun Show(onDone: () -> Unit) {
        val context = LocalContext.current
        // Starts at null and fills in once rows returns. The null drives both the link's count and
        // the table guard below.
        val rowsState = produceState<List<PaperCardTableRow>?>(initialValue = null) {
            value = rows(context)
        }
        // remember keeps the flag across recompositions. The link sets it to true, and the table
        // dialog's back action sets it to false.
        var showTable by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = onDone,
            confirmButton = { TextButton(onClick = onDone, content = { Text("Close") }) },
            title = { Text("Paper-card probe") },
            text = {
                Column {
                    // The count reads 0 while rows are still loading and also when there are none.
                    PaperCardTableLink(count = rowsState.value?.size ?: 0, onClick = { showTable = true })
                }
            },
        )
        // Row callback given to the table dialog. It closes the probe through onDone first, then
        // opens the paper. documentId falls back to fileId when it is null. The page is logged
        // plus one, so index 0 logs page=1. The failure callback logs its value, or "missing" when
        // that value is null.
        val openRow: (PaperCardTableRow, Int, String?) -> Unit = { row, page, passage ->
            onDone()
            val source = NoteSource(
                documentId = row.documentId ?: row.fileId,
                page = page,
                fileId = row.fileId,
            )
            Log.i(TAG, "open page=${page + 1} paper=${row.fileId}")
            ThemeReveals.open(source, passage, Analytics.OpenVia.PAPER_CARD) { value ->
                Log.i(TAG, "open failed: ${value?.toString() ?: "missing"}")
            }
        }
        // The table composes only when rows have loaded and showTable is true. If the link is
        // tapped before loading ends, the flag stays true and the table appears as soon as rows
        // arrive.
        rowsState.value?.takeIf { showTable }?.let { rows ->
            PaperCardTableDialog({ rows }, openRow, back = true) { showTable = false }
        }
    }

    /** The bundled paper's card. */
    val sampleCard: PaperCard = card(
        mapOf(
            PaperCardField.QUESTION to listOf(
                s("Can a language representation be pre-trained deeply bidirectionally, on both left and right context in all layers?", 1),
            ),
            PaperCardField.METHOD to listOf(
                s("A masked language model hides some input tokens and predicts them from their context.", 2),
                s("A next sentence prediction task pre-trains text-pair representations.", 3),
            ),
            PaperCardField.DATA to listOf(
                s("The GLUE benchmark, scored by its evaluation server.", 4),
            ),
            PaperCardField.FINDINGS to listOf(
                s("BERT is conceptually simple and empirically powerful.", 1),
                s("Named entity recognition results are reported on CoNLL-2003.", 5),
            ),
            PaperCardField.LIMITATIONS to emptyList(),
        ),
        listOf(
            0 to "BERT is conceptually simple and empirically powerful",
            1 to "The masked language model randomly masks some of the tokens from the input",
            1 to "we also introduce a \u201cnext sentence prediction\u201d task",
            7 to "GLUE Test results, scored by the GLUE evaluation server",
            9 to "Results are presented in Table 3",
        ),
    )

    /**
     * Passages are numbered from 1 in list order, and a sentence's passage numbers refer to those
     * positions. In sampleCard, the METHOD sentence given 2 points to the second entry, on page 1:
     * "The masked language model…". Every passage gets null as its last argument, and dropped is
     * 0.
     */
    private fun card(fields: Map<PaperCardField, List<PaperCardSentence>>, passages: List<Pair<Int, String>>): PaperCard =
        PaperCard(
            fields = fields,
            passages = passages.mapIndexed { index, (page, excerpt) -> PaperCardPassage(index + 1, page, excerpt, null) },
            dropped = 0,
            modelID = MODEL,
        )

    /**
     * The vararg passage numbers become the sentence's list, which is empty when none are given.
     */
    private fun s(text: String, vararg passages: Int) = PaperCardSentence(text, passages.toList())

    /** id, (title, year) and card of each probe paper. */
    private val others: List<Triple<String, Pair<String, Int>, PaperCard>> = listOf(
        Triple(
            "PROBE-1",
            "Reflowing PDFs for tablet reading" to 2024,
            card(
                mapOf(
                    PaperCardField.QUESTION to listOf(s("Does reflowing a PDF into one column reduce the panning a reader needs on a tablet?", 1)),
                    PaperCardField.METHOD to listOf(s("A within-subject study: 24 participants read four papers in the original layout and reflowed.", 2)),
                    PaperCardField.DATA to listOf(s("Touch logs and reading times from 96 sessions on 11-inch tablets.", 2)),
                    PaperCardField.FINDINGS to listOf(
                        s("Reflow cut panning gestures per minute by two thirds.", 3),
                        s("Comprehension scores did not differ between the layouts.", 3),
                    ),
                    PaperCardField.LIMITATIONS to listOf(s("The papers came from one field, and figures were read in place rather than beside the text.", 4)),
                ),
                listOf(0 to "We ask whether reflow reduces panning.", 1 to "Twenty-four participants read four papers.", 2 to "Panning fell by two thirds under reflow.", 3 to "Our papers came from a single field."),
            ),
        ),
        Triple(
            "PROBE-2",
            "Finding a figure again" to 2022,
            card(
                mapOf(
                    PaperCardField.QUESTION to listOf(s("How do readers find a figure again after scrolling past it?", 1)),
                    PaperCardField.METHOD to listOf(s("Eye tracking with 18 graduate students reading two-column papers.", 2)),
                    PaperCardField.DATA to listOf(s("Gaze recordings over 36 papers.", 2)),
                    PaperCardField.FINDINGS to listOf(s("Readers went back to a figure 3.4 times per paper on average.", 3)),
                    PaperCardField.LIMITATIONS to emptyList(),
                ),
                listOf(0 to "Finding a figure again.", 2 to "Eighteen students took part.", 5 to "3.4 returns per paper."),
            ),
        ),
        Triple(
            "PROBE-3",
            "Handwriting beside the text and recall" to 2022,
            card(
                mapOf(
                    PaperCardField.QUESTION to listOf(s("Does handwriting beside the text help recall a week later?", 1)),
                    PaperCardField.METHOD to emptyList(),
                    PaperCardField.DATA to listOf(s("Recall tests from 60 undergraduates.", 2)),
                    PaperCardField.FINDINGS to listOf(s("Recall was higher for passages the reader had written beside.", 3)),
                    PaperCardField.LIMITATIONS to listOf(s("The test used one textbook chapter.", 3)),
                ),
                listOf(0 to "Handwriting and recall.", 1 to "Sixty undergraduates.", 4 to "Recall was higher."),
            ),
        ),
    )
}
