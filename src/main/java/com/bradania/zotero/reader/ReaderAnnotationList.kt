/*
 * Renders the reader's annotation sidebar. AnnotationRows reads controller.annotationRows and
 * narrows them with AnnotationListFilter.matching, using the search text and the type/color filter
 * chosen in AnnotationFilterBar. It lists the results in one LazyColumn, followed by a handwriting
 * section built from controller.handwriting.inkedPages. Swiping a row deletes that annotation or
 * clears that page's ink, and tapping opens the annotation or goes to the page, all through the
 * controller. AnnotationRow draws a single StoredHighlight, and ListNote shows the placeholder
 * messages.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.library.SwipeAction
import com.bradania.zotero.library.SwipeActions
import com.bradania.zotero.ui.HorizontalDivider

/** All annotations in the active document: searchable, swipe-to-delete rows, and a Handwriting
 *  section with one row per annotated page (swipe to clear; tap to jump there). */
@Composable
internal fun AnnotationRows(controller: ReaderController) {
    // The query has no keys, unlike the filter below, so it is kept when the controller changes
    // and is restored after saved state is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    // Reset whenever the controller (document) changes.
    var annotationFilter by remember(controller) { mutableStateOf(AnnotationFilter()) }
        // Maps the stored kind strings to localized labels so that the search can match on label
        // text; any kind missing from this map gets an empty label through orEmpty in kindLabel.
        val typeLabels = mapOf(
            "highlight" to stringResource(R.string.reader_highlight),
            "underline" to stringResource(R.string.reader_underline),
            "sticky_note" to stringResource(R.string.reader_sticky),
            "text" to stringResource(R.string.annotation_kind_text),
            "image" to stringResource(R.string.annotation_kind_image),
        )
        val rows = controller.annotationRows
        // Both sets come from all rows, not from visibleRows, so the chips still list a kind or
        // color that the current filter hides.
        val presentKinds = rows.map { it.kind }.toSet()
        val presentFamilies = rows.map { AnnotationFilter.family(it.colorArgb) }.toSet()
        // stickyOnly is false here, so no kind is excluded before the query and the filter are
        // applied.
        val visibleRows = AnnotationListFilter.matching(
                rows,
                query,
                stickyOnly = false,
                kindLabel = { typeLabels[it].orEmpty() },
                authorLabel = { AnnotationListFilter.authorLabel(it, AnnotationDocModel.ACTOR) },
                filter = annotationFilter,
            )
    val inkPages = controller.handwriting.inkedPages
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text(stringResource(R.string.annotations_search)) },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = if (query.isEmpty()) null else {
                {
                    IconButton(onClick = { query = "" }) { Icon(Icons.Outlined.Clear, contentDescription = null) }
                }
            },
            singleLine = true,
        )
        // Type/color chips, shown only when there is something to filter.
        if (offersAnnotationFilter(presentKinds, presentFamilies, annotationFilter)) {
            AnnotationFilterBar(
                filter = annotationFilter,
                onChange = { annotationFilter = it },
                kinds = presentKinds,
                colors = presentFamilies,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 4.dp, end = 6.dp),
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        LazyColumn(Modifier.fillMaxSize()) {
                // A blank query with an empty filter reads as no annotations at all, for example a
                // query of "  ". Any other case reads as no search results, for example a query of
                // "foo", or a chip selected with nothing matching.
                if (visibleRows.isEmpty()) item(key = "empty") {
                    ListNote(
                        stringResource(
                            if (query.isBlank() && annotationFilter.isEmpty) {
                                R.string.sidebar_no_annotations
                            } else {
                                R.string.annotations_empty_search
                            },
                        ),
                    )
                }
                // Rows are keyed by annotation id so each swipe and selection state stays with its
                // row as the list changes; LazyColumn throws if two items share a key, so ids must
                // be unique.
                items(visibleRows, key = { it.id }) { row ->
                    SwipeActions(
                        true,
                        start = null,
                        end = SwipeAction(Icons.Outlined.Delete, MaterialTheme.colorScheme.error) {
                            // Deletion runs as soon as the swipe action fires; nothing in this
                            // list asks for confirmation.
                            controller.deleteAnnotation(row.id)
                        },
                    ) {
                        // The selected row is the one whose id equals
                        // controller.selectedHighlightId. The tap passes the page index too, so
                        // the controller gets both the id and the page.
                        AnnotationRow(
                            row = row,
                            selected = row.id == controller.selectedHighlightId,
                            onClick = { controller.openAnnotationFromList(row.id, row.pageIndex) },
                        )
                    }
                }
                // Handwriting: one row per page that has ink.
                item(key = "ink-header") {
                    Text(
                        stringResource(R.string.annotations_ink_header),
                        modifier = Modifier.padding(start = 14.dp, top = 10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                if (inkPages.isEmpty()) item(key = "ink-empty") {
                    ListNote(stringResource(R.string.annotations_ink_empty))
                }
                // Page values are zero-based indexes, so index 0 is labelled as page 1. The "ink-"
                // prefix keeps these keys apart from the fixed keys used above.
                items(inkPages, key = { "ink-$it" }) { page ->
                    SwipeActions(
                        true,
                        start = null,
                        end = SwipeAction(Icons.Outlined.Delete, MaterialTheme.colorScheme.error) {
                            // Clears only this page's ink. The row leaves the list once inkedPages
                            // no longer contains the page.
                            controller.handwriting.clearPage(page)
                        },
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                .clickable { controller.goToPage(page) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.Draw,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                stringResource(R.string.annotations_ink_page, page + 1),
                                modifier = Modifier.padding(start = 10.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
        }
    }
}

/**
 * Muted small text with the same 14dp horizontal inset as the rows, used for the empty-state
 * messages.
 */
@Composable
internal fun ListNote(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun AnnotationRow(row: StoredHighlight, selected: Boolean, onClick: () -> Unit) {
    // Highlights and any kind not named here share the BorderColor icon.
    val icon = when (row.kind) {
        "underline" -> Icons.Outlined.FormatUnderlined
        "sticky_note" -> Icons.Outlined.StickyNote2
        "text" -> Icons.Outlined.TextFields
        "image" -> Icons.Outlined.Image
        else -> Icons.Outlined.BorderColor
    }
    // displayText is used only when it is not blank and the kind is not "image". Otherwise a label
    // is chosen by kind: an image with displayText "x" shows the image label, and a highlight with
    // null text shows the area-highlight label.
    val text = row.displayText?.takeIf(String::isNotBlank)
        ?.takeIf { row.kind != "image" }
        ?: when (row.kind) {
            "image" -> stringResource(R.string.annotation_kind_image)
            "text" -> stringResource(R.string.annotation_kind_text)
            else -> stringResource(R.string.sidebar_area_highlight)
        }
        // The comment gets its own line only when it is not blank and bodyInText is false; when
        // bodyInText is true, no separate note line is drawn.
        val note = row.comment?.takeIf { it.isNotBlank() && !row.bodyInText }
        val authorLabel = AnnotationListFilter.authorLabel(row, AnnotationDocModel.ACTOR)
        // formatWireDate can give null, in which case the last line shows the author label alone.
        val modified = AnnotationListFilter.formatWireDate(row.lastModified)
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                if (selected) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceContainerLow,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // colorArgb is read as a packed ARGB int, so the dot shows the annotation's stored color,
        // alpha included.
        Box(Modifier.size(12.dp).background(Color(row.colorArgb), CircleShape))
        Icon(icon, contentDescription = null, modifier = Modifier.padding(start = 8.dp).size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Column(Modifier.padding(start = 10.dp).fillMaxWidth()) {
            Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            note?.let {
                Text(it, modifier = Modifier.padding(top = 2.dp), maxLines = 3,
                    overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall)
            }
            // A non-null conflictKind appends a warning mark to the page line. For example,
            // pageIndex 4 with a conflict reads as page 5 followed by " · ⚠".
            Text(
                stringResource(R.string.sidebar_page_n, row.pageIndex + 1) +
                    if (row.conflictKind != null) " · ⚠" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // When a date is available, the author and the date are formatted together through one
            // string resource. The line is kept to a single line with an ellipsis.
            Text(
                modified?.let { stringResource(R.string.annotations_updated, authorLabel, it) } ?: authorLabel,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
