/*
 * Builds the reader's top-bar controls: single action icons with optional hint anchors and badges,
 * and an overflow dropdown that gathers folded actions with rows driven by the controller and the
 * optional manuscript, translation and other-PDF menus. The overflow keeps four remembered flags:
 * whether the menu is expanded, whether the other-PDF dropdown is open, whether help is showing
 * and whether the paper card is open. Each overflow row clears the expanded flag before it runs
 * its action, and rows that open something else set a second flag. The help dialog and paper card
 * are composed after the Box, so they stay up once the menu has collapsed.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FirstPage
import androidx.compose.material.icons.filled.LastPage
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.PaperCardDialog
import com.bradania.zotero.ai.rememberPaperCardEntry
import com.bradania.zotero.ai.rememberPaperCardSource
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.library.PdfChoiceDropdown
import com.bradania.zotero.library.PdfChoiceMenu
import com.bradania.zotero.library.PdfChoiceMenuItem
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.ui.HorizontalDivider

/** Action bar button with hint wrapper. */
@Composable
fun MenuActionButton(action: ReaderMenuAction) {
    // With no hint the icon is composed directly; with one, HintAnchor wraps it so onboarding can
    // point at this button.
    val hint = action.hint
    if (hint != null) {
        HintAnchor(hint) { MenuActionIcon(action) }
    } else {
        MenuActionIcon(action)
    }
}

/**
 * Draws one action as an icon button, tinted primary while the action is active, with an optional
 * badge over it.
 */
@Composable
private fun MenuActionIcon(action: ReaderMenuAction) {
    // Kept as a lambda so the same button can go inside the BadgedBox or stand alone without being
    // written twice.
    val button: @Composable () -> Unit = {
        IconButton(onClick = action.onClick, enabled = action.enabled) {
            Icon(
                imageVector = action.icon, contentDescription = action.label,
                tint = if (action.active) MaterialTheme.colorScheme.primary else LocalContentColor.current,
            )
        }
    }
    // Read once into a local so the null check holds for the badge lambda that uses it.
    val badge = action.badge
    if (badge != null) {
        // Offset pulls the badge in and down onto the icon.
        BadgedBox(badge = { Badge(modifier = Modifier.offset(x = (-9).dp, y = 10.dp)) { Text(badge) } }) { button() }
    } else {
        button()
    }
}

/**
 * The top-bar overflow menu. [folded] actions are listed first, followed by the reading guide,
 * "Send notes", the [manuscript] and [translation] rows, the [otherPdfs] choice, figure export,
 * citation rows, the paper card, page jumps and help.
 */
@Composable
internal fun ReaderOverflowMenu(
    controller: ReaderController,
    folded: List<ReaderMenuAction> = emptyList(),
    manuscript: ManuscriptMenu? = null,
    translation: ReaderTranslationMenu? = null,
    otherPdfs: PdfChoiceMenu? = null,
) {
    // Each flag is remembered across recompositions and is independent; expanded controls only the
    // main dropdown.
    var expanded by remember { mutableStateOf(false) }
    // Separate from expanded because the other-PDF row closes the overflow and then opens a second
    // dropdown in its place.
    var choiceMenuOpen by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var paperCardOpen by remember { mutableStateOf(false) }
    // Onboarding target wrapping the "more" button: the first action's hint.
    val anchorHint = folded.firstNotNullOfOrNull { it.hint }
    // Refresh the other-PDF choices each time the menu opens.
    LaunchedEffect(expanded) { if (expanded) otherPdfs?.load() }

    // "Send notes" result messages.
    val sendNotesDone = stringResource(R.string.reader_send_notes_done)
    // Both messages are resolved here during composition because stringResource is composable and
    // cannot run inside the onClick lambda that passes them to the export.
    val sendNotesFailed = stringResource(R.string.reader_send_notes_failed)
    // The Box gives the overflow menu and the PdfChoiceDropdown the same anchor, the more button
    // at top start.
    Box(Modifier, Alignment.TopStart) {
        // Only this button sets expanded to true; anchorHint is the first non-null hint in folded,
        // so actions with hints [null, A, B] give A.
        val moreButton: @Composable () -> Unit =
            { IconButton(onClick = { expanded = true }) { Icon(Icons.Filled.MoreVert, contentDescription = null) } }
        // NOTES_FOLDER hint wraps the button, with the first action's hint (if any) inside it.
        HintAnchor(HintId.NOTES_FOLDER) {
            // When no folded action has a hint, the button sits directly inside the NOTES_FOLDER
            // anchor.
            if (anchorHint != null) HintAnchor(anchorHint) { moreButton() } else moreButton()
        }
        // Dismissing by tapping outside only clears expanded; no action runs.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Folded actions keep their enabled state and active tint, and each closes the menu
            // before its own onClick runs.
            for (action in folded) {
                DropdownMenuItem(
                    text = { Text(action.label) },
                    onClick = { expanded = false; action.onClick() },
                    leadingIcon = { Icon(action.icon, contentDescription = null, tint = if (action.active) MaterialTheme.colorScheme.primary else LocalContentColor.current) },
                    enabled = action.enabled,
                )
            }
            // The divider appears only after at least one folded row, so an empty list leaves no
            // leading line.
            if (folded.isNotEmpty()) HorizontalDivider()
            // Reading guide; only when the controller has one.
            controller.readingGuide?.let { guide ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.reader_reading_guide)) },
                    onClick = { expanded = false; guide.show(GuideVia.MENU) },
                    leadingIcon = { Icon(Icons.Outlined.Explore, contentDescription = null) },
                )
            }
            // "Send notes" — push the reader's notes to Zotero; only when the controller can sync.
            if (controller.canSync) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.reader_send_notes)) },
                    onClick = { expanded = false; controller.export.sendNotesToZotero(sendNotesDone, sendNotesFailed) },
                    leadingIcon = { Icon(Icons.Outlined.CloudUpload, contentDescription = null) },
                )
            }
            // Manuscript rows, then the translation rows.
            manuscript?.let { ManuscriptMenuItems(it) { expanded = false } }
            // The manuscript rows get no divider of their own; the translation rows are followed
            // by one only when translation is given.
            translation?.let { ReaderTranslationMenuItems(it) { expanded = false }; HorizontalDivider() }
            // The other-PDF choice row; it opens the PdfChoiceDropdown below.
            if (otherPdfs?.shown == true) {
                // Closing the overflow and opening the choice dropdown happen in the same click,
                // so the two menus are not shown together.
                PdfChoiceMenuItem(otherPdfs) { expanded = false; choiceMenuOpen = true }
                HorizontalDivider()
            }
            // Figure export; disabled while an export is running.
            if (controller.figureExport.available) {
                // busy is read during composition, so the row's enabled state is the one at the
                // last recomposition of the menu.
                val exportEnabled = !controller.figureExport.busy
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.reader_export_figures)) },
                    onClick = { expanded = false; controller.figureExport.exportPaper() },
                    leadingIcon = { Icon(Icons.Outlined.Image, contentDescription = null) },
                    enabled = exportEnabled,
                )
            }
            // Citation rows get the same dismiss callback and decide for themselves which rows to
            // show.
            CitationMenuItems(controller) { expanded = false }
            // "Open paper card", shown only when the card has an entry for this paper.
            val paper = remember(controller) { controller.paperCardPaper }
            // The paper is remembered per controller, so it is re-read only when the controller
            // instance changes; when it is null the short-circuit skips both remember calls, and
            // otherwise the row shows only when rememberPaperCardEntry returns true.
            if (paper != null && rememberPaperCardEntry(paper,
                    rememberPaperCardSource(paper, controller.ink))) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.reader_paper_card)) },
                    onClick = { expanded = false; paperCardOpen = true },
                    leadingIcon = { Icon(Icons.Outlined.Article, contentDescription = null) },
                )
            }
            // Page jumps.
            HorizontalDivider()
            // Page jumps are always listed, whatever optional menus were passed in.
            DropdownMenuItem(text = { Text(stringResource(R.string.reader_first_page)) }, onClick = { expanded = false; controller.goToFirstPage() }, leadingIcon = { Icon(Icons.Filled.FirstPage, contentDescription = null) })
            DropdownMenuItem(text = { Text(stringResource(R.string.reader_last_page)) }, onClick = { expanded = false; controller.goToLastPage() }, leadingIcon = { Icon(Icons.Filled.LastPage, contentDescription = null) })
            // Help: opens the reader quick reference.
            HorizontalDivider()
            // The help row closes the menu and sets showHelp, which composes the dialog below the
            // Box.
            DropdownMenuItem(text = { Text(stringResource(R.string.reader_help)) }, onClick = { expanded = false; showHelp = true }, leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) })
        }
        // Anchored in the same Box as the overflow button.
        if (otherPdfs != null) {
            // Composed whenever otherPdfs exists; choiceMenuOpen alone decides whether it is
            // visible, and dismissing it only clears that flag.
            PdfChoiceDropdown(menu = otherPdfs, expanded = choiceMenuOpen,
                via = Analytics.Via.MENU, surface = Analytics.Surface.PDF,
                onDismiss = { choiceMenuOpen = false })
        }
    }

    // Closing the help dialog only clears showHelp; the overflow stays collapsed.
    if (showHelp) ReaderHelpDialog { showHelp = false }
    // controller.paperCardPaper is read again here rather than the remembered paper; if it is
    // null, nothing is drawn even though paperCardOpen stays true.
    if (paperCardOpen) controller.paperCardPaper?.let { paperCardPaper ->
        val paperCardSource = rememberPaperCardSource(paperCardPaper, controller.ink)
        PaperCardDialog(paperCardPaper, paperCardSource, Analytics.Surface.PDF,
            onOpenPage = { page -> controller.goToPage(page) },
            onDismiss = { paperCardOpen = false })
    }
}

/** The manuscript rows of the overflow: an open row, plus a toggle row showing the manuscript's name when it has one.
 *  [dismiss] closes the caller's menu. */
@Composable
fun ManuscriptMenuItems(manuscript: ManuscriptMenu, dismiss: () -> Unit) {
    // The open row is always present; it runs dismiss before onOpen, so the caller's menu closes
    // first.
    DropdownMenuItem(text = { Text(stringResource(R.string.reader_manuscript_open)) }, onClick = { dismiss(); manuscript.onOpen() }, leadingIcon = { Icon(Icons.Outlined.FolderOpen, contentDescription = null) })
    // The toggle row exists only when the manuscript has a name, and its icon is tinted primary
    // while the manuscript is shown.
    manuscript.name?.let { name ->
        DropdownMenuItem(
            // Single line, ellipsized.
            text = { Text(name, overflow = TextOverflow.Ellipsis, maxLines = 1) },
            onClick = { dismiss(); manuscript.onToggle() },
            leadingIcon = { Icon(Icons.Outlined.Description, null, tint = if (manuscript.shown) MaterialTheme.colorScheme.primary else LocalContentColor.current) },
        )
    }
}

/** The reader quick reference: a scrollable list of titled help sections. */
@Composable
fun ReaderHelpDialog(onDismiss: () -> Unit) {
    // (title, body) pairs, one per section.
    val faq: List<Pair<Int, Int>> = listOf(
        R.string.help_ink_title to R.string.help_ink_body,
        R.string.help_annotate_title to R.string.help_annotate_body,
        R.string.help_sticky_title to R.string.help_sticky_body,
        R.string.help_sync_title to R.string.help_sync_body,
        R.string.help_dual_title to R.string.help_dual_body,
        R.string.help_shelf_title to R.string.help_shelf_body,
        R.string.help_reading_title to R.string.help_reading_body,
        R.string.figure_slot_toggle to R.string.faq_figure_panel_body,
        R.string.help_citation_title to R.string.faq_citation_body,
        R.string.help_layout_title to R.string.help_layout_body,
        R.string.themes_none to R.string.faq_themes_body,
        R.string.faq_manuscript_title to R.string.faq_manuscript_body,
        R.string.faq_cite_title to R.string.faq_cite_body,
        R.string.similar_find to R.string.faq_similar_body,
    )
    // The body is capped at 520 dp and scrolls, so all fourteen sections stay reachable on short
    // screens; they appear in list order, each as a title followed by its body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.reader_help)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
            ) {
                // Each pair is split into its title and body resource ids, with the title styled
                // as a small heading above a dimmer body text.
                for ((heading, body) in faq) {
                    Text(stringResource(heading), Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(body), Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A closing note follows the last section with a larger top gap, set apart from
                // the sections above it.
                Text(stringResource(R.string.help_more_in_settings), Modifier.padding(top = 14.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}
