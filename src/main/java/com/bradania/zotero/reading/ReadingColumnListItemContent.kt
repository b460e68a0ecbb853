/*
 * Draws one row of the reading column in a lazy list. The row is a full-width, centred box holding
 * a width-capped column, and the block view and any translation line sit inside that column. The
 * constructor holds the shared state for the list, and `invoke` looks up the item at the given
 * index. It gathers that item's source block, selection, search hits, bookmark flag, links and
 * spoken range, and passes them to `ReadingBlockView`. A guide strip and annotation badges are
 * then layered in the same inner box when a guide role or a controller is present.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reading.citation.ReadingInlineLink
import com.bradania.zotero.reading.guide.guideColor
import com.bradania.zotero.translation.ReadingTranslationRow
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.translation.TranslationAILabel
import com.bradania.zotero.ui.AppPrefs

/**
 * Holds shared state for every row it draws; `invoke` picks each row's share out of the maps and
 * lists by item id or index.
 */
internal class ReadingColumnListItemContent(
    private val items: List<ReadingItem>,
    private val columnOffset: Density.() -> IntOffset,
    private val env: ReadingRowEnv,
    private val tintedItemId: String?,
    private val readAloud: ReadAloudController?,
    private val controller: ReaderController?,
    private val sources: Map<String, SourceBlock>,
    private val annotations: List<StoredHighlight>,
    private val scale: Float,
    private val selection: ReadingColumnSelectionState,
    private val search: ReadingSearchState,
    private val links: Map<String, List<ReadingInlineLink>>,
    private val allItems: List<ReadingItem>,
    private val translation: ReadingTranslationState?,
    private val translationThermalPause: Boolean,
    private val aiLabel: TranslationAILabel?
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // The index must be within `items`. Search hits and the current hit are matched against
        // this same `i`, and `allItems` is read at `i - 1`.
        val item = items[i]

        // Keyed on `env` and `item`, so recomposition reuses the same callback and only builds a
        // new one when either of them changes.
        val itemPlaced = remember(env, item) {
            RowPlacedCallback(env, item)
        }
        // The lambda form of `offset` is read in `Density` scope at placement, so a change in
        // `columnOffset` moves the row without rebuilding this modifier.
        val placedModifier = Modifier.fillMaxWidth().offset(columnOffset).onPlaced(itemPlaced)
        // Only the row whose id equals `tintedItemId` gets the 12% primary wash; every other row
        // gets the empty `Modifier`.
        val tintModifier =
            if (item.id == tintedItemId) {
                Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
            } else {
                Modifier
            }

        // The outer box spans the full width and centres the inner box. The inner box is capped at
        // `READING_COLUMN_MAX_WIDTH`, so on wide screens the text sits in the middle with margins
        // on both sides.
        Box(placedModifier.then(tintModifier), contentAlignment = Alignment.Center) {
            val widthBoxModifier =
                Modifier
                    .widthIn(max = READING_COLUMN_MAX_WIDTH)
                    .fillMaxWidth()
            Box(widthBoxModifier, contentAlignment = Alignment.TopStart) {
                val id = item.id
                val spoken by
                    remember(readAloud, id) {
                        // `derivedStateOf` recomposes only when the computed range changes, not on
                        // every read-aloud update. It is rebuilt when `readAloud` or the item id
                        // changes.
                        derivedStateOf(SpokenRangeProvider(readAloud, item))
                    }
                val column = Modifier.fillMaxWidth()
                Column(column, Arrangement.Top, Alignment.Start) {
                    val block = sources[item.sourceBlockId]
                    val selectionRow = selection.row(item.id)
                    // An item with no hits gets an empty list rather than null.
                    val hits = search.hitsByItem[i] ?: emptyList()

                    // Only the row the current hit belongs to receives it. For example, a hit with
                    // `itemIndex` 5 reaches row 5 only, and every other row gets null.
                    val current = search.current?.takeIf { it.itemIndex == i }

                    // A null controller or null bookmark list yields false through `== true`.
                    val hasBookmark =
                        controller
                            ?.readingBookmarks
                            ?.any { it.blockId == item.id } == true
                    val linked = links[item.id] ?: emptyList()
                    val readingTypeface = AppPrefs.readingTypeface
                    val readingLineSpacing = AppPrefs.readingLineSpacing
                    val range = spoken
                    ReadingBlockView(
                        item = item,
                        scale = scale,
                        env = env,
                        modifier = Modifier.fillMaxWidth(),
                        source = block,
                        annotations = annotations,
                        selection = selectionRow,
                        searchHits = hits,
                        currentSearchHit = current,
                        bookmarked = hasBookmark,
                        links = linked,
                        typeface = readingTypeface,
                        lineSpacing = readingLineSpacing,
                        spokenRange = range,
                        // A reference continues from the previous item when that item carries into it.
                        restOfEntryAbove = item.type == "reference" && allItems.getOrNull(i - 1)?.continuesIntoNext == true
                    )
                    // The translation section is shown while translation is enabled, or while a
                    // thermal pause is active even if translation is disabled.
                    if (translation != null &&
                        (translation.enabled || translationThermalPause)
                    ) {
                        // The row found under the item id takes priority. If there is none, a
                        // paused placeholder is tried, and when both are null nothing is drawn.
                        val row =
                            translation.rowUnder(item.id)
                                ?: readingTranslationPausedRow(
                                    translation,
                                    item.id,
                                    translationThermalPause
                                )
                        if (row != null) {
                            // `paused` is true only during a thermal pause for a row with no text
                            // that has not failed. A row that has text or has failed is shown as
                            // it is.
                            ReadingTranslationRow(
                                row,
                                scale = scale,
                                family = AppPrefs.readingTypeface.fontFamily,
                                paused =
                                    translationThermalPause &&
                                        row.text == null &&
                                        !row.failed,
                                aiLabel = aiLabel
                            )
                        }
                    }
                }
                // Reader guide callout: a coloured strip drawn behind the item carrying a guide role.
                val guideRole = controller?.readingGuide?.marks?.current?.role(item.type, item.sourceBlockId)
                // The role is looked up from the current guide marks by item type and source
                // block. `matchParentSize` makes the strip match the inner box without changing
                // its size.
                if (guideRole != null) {
                    val guideColor = guideColor(guideRole.rgb)
                    // Remembered per colour, so the draw callback is replaced only when the role's
                    // colour changes.
                    val drawer =
                        remember(guideColor) {
                            MarkDrawCallback(guideColor)
                        }
                    Box(Modifier.matchParentSize().drawBehind(drawer))
                }
                // Annotation badges pin to the item's top right.
                if (controller != null) {
                    // Badges are recomputed only when the item, the sources or the annotations
                    // change.
                    val badges =
                        remember(item, sources, annotations) {
                            readingBadges(item, sources, annotations)
                        }
                    // The opener is remembered per controller, and badges appear only when a
                    // controller exists.
                    ReadingBadgeColumn(
                        badges = badges,
                        onOpen = remember(controller) { NoteEditorOpener(controller) },
                        modifier = Modifier.align(Alignment.TopEnd)
                    )
                }
            }
        }
    }
}
