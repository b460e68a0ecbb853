/*
 * Builds the localized header and label sets for the figure/table index, the batch index, the
 * section table and the paper-card table from Android string resources. Each builder reads its
 * strings from the given context at call time, so the labels follow that context's current
 * language. Several resources are shared between sets: the paper, failed, authors and year headers
 * are the same strings wherever they appear, so changing one resource changes every table that
 * uses it.
 */
package com.bradania.zotero.export

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardLabels

/**
 * Declared on the companion object, so callers write IndexLabels.localized(context); this needs
 * IndexLabels to keep a companion object.
 */
fun FigureTableExtractor.IndexLabels.Companion.localized(context: Context): FigureTableExtractor.IndexLabels =
    FigureTableExtractor.IndexLabels(
        title = context.getString(R.string.extract_index_title),
        label = context.getString(R.string.extract_index_label),
        page = context.getString(R.string.extract_index_page),
        file = context.getString(R.string.extract_index_file),
        caption = context.getString(R.string.extract_index_caption),
        check = context.getString(R.string.extract_index_check),
    )

/**
 * The title and check labels reuse the per-paper index resources, so the batch index and each
 * paper's index show the same wording for those headers.
 */
fun FigureTableBatch.BatchLabels.Companion.localized(context: Context): FigureTableBatch.BatchLabels =
    FigureTableBatch.BatchLabels(
        title = context.getString(R.string.extract_index_title),
        paper = context.getString(R.string.extract_batch_index_paper),
        folder = context.getString(R.string.extract_batch_index_folder),
        figures = context.getString(R.string.extract_batch_index_figures),
        tables = context.getString(R.string.extract_batch_index_tables),
        check = context.getString(R.string.extract_index_check),
        failed = context.getString(R.string.extract_batch_index_failed),
    )

/**
 * Only the nine section keys listed in canon get a localized column header here.
 */
fun SectionLabels.Companion.localized(context: Context): SectionLabels = SectionLabels(
    indexTitle = context.getString(R.string.extract_sections_index_title),
    paper = context.getString(R.string.extract_batch_index_paper),
    authors = context.getString(R.string.extract_sections_column_authors),
    year = context.getString(R.string.extract_sections_column_year),
    source = context.getString(R.string.extract_sections_column_source),
    pages = context.getString(R.string.extract_sections_column_pages),
    text = context.getString(R.string.extract_sections_column_text),
    failed = context.getString(R.string.extract_batch_index_failed),
    // One column header per section key.
    canon = mapOf(
        "abstract" to context.getString(R.string.extract_sections_column_abstract),
        "introduction" to context.getString(R.string.extract_sections_column_introduction),
        "related" to context.getString(R.string.extract_sections_column_related),
        "methods" to context.getString(R.string.extract_sections_column_methods),
        "results" to context.getString(R.string.extract_sections_column_results),
        "discussion" to context.getString(R.string.extract_sections_column_discussion),
        "conclusion" to context.getString(R.string.extract_sections_column_conclusion),
        "limitations" to context.getString(R.string.extract_sections_column_limitations),
        "future" to context.getString(R.string.extract_sections_column_future),
    ),
)

/**
 * Unlike the builders above, this is a plain top-level function rather than a companion extension,
 * so it is called as paperCardLabels(context).
 */
fun paperCardLabels(context: Context): PaperCardLabels = PaperCardLabels(
    indexTitle = context.getString(R.string.ai_cards_table_title),
    paper = context.getString(R.string.extract_batch_index_paper),
    authors = context.getString(R.string.extract_sections_column_authors),
    year = context.getString(R.string.extract_sections_column_year),
    card = context.getString(R.string.ai_cards_card),
    passages = context.getString(R.string.ai_cards_passages),
    failed = context.getString(R.string.extract_batch_index_failed),
    provenance = context.getString(R.string.ai_cards_provenance),
    provenanceOwnKey = context.getString(R.string.ai_cards_provenance_own_key),
    page = context.getString(R.string.ai_cards_page),
    fields = PaperCardField.entries.associateWith { field ->
        context.getString(
            when (field) {
                // The when has no else branch, so it must cover every PaperCardField constant;
                // adding a constant stops compilation until a string is mapped here. associateWith
                // keeps the order of entries, so the map lists fields in enum order.
                PaperCardField.QUESTION -> R.string.ai_cards_field_question
                PaperCardField.METHOD -> R.string.ai_cards_field_method
                PaperCardField.DATA -> R.string.ai_cards_field_data
                PaperCardField.FINDINGS -> R.string.ai_cards_field_findings
                PaperCardField.LIMITATIONS -> R.string.ai_cards_field_limitations
            },
        )
    },
)
