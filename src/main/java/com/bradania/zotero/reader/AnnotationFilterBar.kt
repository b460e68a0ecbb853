/*
 * Draws a filter control for the annotation list, with one row of colour swatches and one row of
 * kind chips. Each row appears only when there is more than one option or something is already
 * selected. Every tap builds a new filter with toggling and passes it to onChange, and the
 * composable holds no filter state of its own, so the caller must pass the updated filter back in
 * before any change shows. The clear button ends the kinds row, or ends the colours row when kinds
 * are hidden, so it appears at most once.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.HighlightFamily

/** Whether the in-document filter bar has anything to filter on. */
fun offersAnnotationFilter(
    kinds: Set<String>,
    colors: Set<HighlightFamily>,
    filter: AnnotationFilter,
): Boolean = kinds.size > 1 || colors.size > 1 || !filter.isEmpty

/**
 * The combinable kind/colour filter above the annotation list. Kind chips
 * toggle kinds; colour swatches filter by highlight family. The chips
 * offer only what the annotations can produce or what is already selected.
 */
@Composable
fun AnnotationFilterBar(
    filter: AnnotationFilter,
    onChange: (AnnotationFilter) -> Unit,
    kinds: Set<String>,
    colors: Set<HighlightFamily>,
    modifier: Modifier = Modifier,
) {
    // An active colour selection keeps the row visible, so it can still be cleared. For example,
    // colors = {YELLOW} with no selected colours hides the row, but selecting GREEN shows it.
    val showColors = colors.size > 1 || filter.colors.isNotEmpty()
    val showKinds = kinds.size > 1 || filter.kinds.isNotEmpty()
    val label = stringResource(R.string.annotations_filter)

    Column(modifier = modifier.semantics { contentDescription = label }) {
        if (showColors) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Walking HighlightFamily.entries keeps the swatches in enum order whatever the
                // set order. Selected families missing from colors are still listed, so the user
                // can turn them off.
                for (family in HighlightFamily.entries.filter { it in colors || it in filter.colors }) {
                    ColorDot(
                        family = family,
                        selected = family in filter.colors,
                        onClick = { onChange(filter.toggling(family)) },
                    )
                }
                // The clear button goes here only when the kinds row is hidden; otherwise the
                // kinds row carries it, which avoids showing it twice.
                if (!showKinds) ClearButton(filter, onChange)
            }
        }
        if (showKinds) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Kinds are ordered by KIND_ORDER, so any kind string not in that list never gets
                // a chip, even when it appears in kinds.
                for (kind in AnnotationFilter.KIND_ORDER.filter { it in kinds || it in filter.kinds }) {
                    FilterChip(
                        selected = kind in filter.kinds,
                        onClick = { onChange(filter.toggling(kind)) },
                        label = { Text(stringResource(annotationKindLabel(kind))) },
                    )
                }
                // ClearButton shows nothing while the filter is empty.
                ClearButton(filter, onChange)
            }
        }
    }
}

/**
 * Puts a 24 dp swatch inside a 40 dp tap area. Semantics describe it as a checkbox with its
 * selected state and the localised colour name. When selected, the swatch gets a thicker, fully
 * opaque border and a check mark.
 */
@Composable
private fun ColorDot(family: HighlightFamily, selected: Boolean, onClick: () -> Unit) {
    val label = stringResource(highlightFamilyName(family))
    Box(
        modifier = Modifier
            .size(40.dp)
            .clickable(onClick = onClick)
            .semantics {
                contentDescription = label
                role = Role.Checkbox
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        // The border is 2 dp at full opacity when selected and 1 dp at 0.2 alpha otherwise.
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(Color(family.argb), CircleShape)
                .border(
                    if (selected) 2.dp else 1.dp,
                    MaterialTheme.colorScheme.onSurface.copy(alpha = if (selected) 1f else 0.2f),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon has no content description because the outer box's semantics already
            // report the selection.
            if (selected) {
                Icon(
                    Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.Black.copy(alpha = 0.7f),
                )
            }
        }
    }
}

@Composable
private fun ClearButton(filter: AnnotationFilter, onChange: (AnnotationFilter) -> Unit) {
    // Emits nothing when no filter is active, so callers can place it without checking first.
    if (filter.isEmpty) return
    // Clearing swaps in a freshly constructed AnnotationFilter instead of toggling each selected
    // item off.
    IconButton(onClick = { onChange(AnnotationFilter()) }) {
        Icon(Icons.Outlined.Clear, stringResource(R.string.library_filters_clear))
    }
}

/**
 * This when has no else branch, so adding a HighlightFamily entry breaks compilation until it is
 * mapped here.
 */
fun highlightFamilyName(family: HighlightFamily): Int = when (family) {
    HighlightFamily.YELLOW -> R.string.color_yellow
    HighlightFamily.GREEN -> R.string.color_green
    HighlightFamily.RED -> R.string.color_red
    HighlightFamily.BLUE -> R.string.color_blue
    HighlightFamily.PINK -> R.string.color_pink
    HighlightFamily.PURPLE -> R.string.color_purple
    HighlightFamily.ORANGE -> R.string.color_orange
    HighlightFamily.GREY -> R.string.color_grey
}

/**
 * Any unlisted kind falls back to the highlight label. For example, "highlight" or "ink" both give
 * R.string.reader_highlight.
 */
fun annotationKindLabel(kind: String): Int = when (kind) {
    "sticky_note" -> R.string.reader_sticky
    "underline" -> R.string.reader_underline
    "text" -> R.string.annotation_kind_text
    "image" -> R.string.annotation_kind_image
    else -> R.string.reader_highlight
}
