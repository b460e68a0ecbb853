/*
 * Shows, under a research theme, passages from the open paper that lie close to notes already in
 * the theme's outline, so the user can open them or add them to the outline.
 * ThemeSuggestionsSection keeps one ThemeSuggestionsModel per document and re-runs its refresh
 * whenever the note texts, the installed state of the multilingual model or the unlock state
 * change. It then asks the model which state to show: nothing, a low-memory notice, a locked
 * notice, the passage list, an offer to fetch the model, or indexing progress. SuggestionRow draws
 * each passage and reports open, add and dismiss back to the section, which runs open and add as
 * coroutines. FetchModel draws the model download.
 */
package com.bradania.zotero.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Polyline
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.embedding.MultilingualModel
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.help.DesktopLinkDialog
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.similar.MultilingualEmbedding
import com.bradania.zotero.similar.SimilarPassages
import com.bradania.zotero.similar.Fetching
import com.bradania.zotero.similar.IndexingProgress
import com.bradania.zotero.similar.fetchFailure
import com.bradania.zotero.similar.ThemePassages
import com.bradania.zotero.similar.ThemeSuggestionsModel
import com.bradania.zotero.translation.TranslationModelDownload
import java.text.NumberFormat
import kotlinx.coroutines.launch

/**
 * Passages of this paper close to notes already in the theme's outline, offered for adding to it.
 *
 * @param document The open document whose outline the passages are matched against.
 * @param store The store the theme's seams are read from.
 * @param onOpenSource Opens the passage's place in its source.
 */
@Composable
fun ThemeSuggestionsSection(
    document: ResearchThemesStore.Document,
    store: ResearchThemesStore,
    onOpenSource: (NoteSource, String) -> Unit,
) {
    // The context and scope are captured by the model, the row callbacks and the index button.
    // Coroutines launched on this scope are cancelled when the section leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed per document, so each one keeps its own model.
    val model = remember(document.fileName) {
        // The seams are read once for each file name, so a change in the store under the same file
        // name is not picked up here.
        ThemeSuggestionsModel(ThemePassages.seams(context, store, document.fileName))
    }
    // The notes are recomputed only when the outline value changes, which keeps the effect key
    // below stable across unrelated recompositions.
    val notes = remember(document.outline) { ThemePassages.notes(document.outline) }
    // These three flags are read again on every recomposition. Only ready and unlocked go into the
    // effect key, so a change in enoughMemory alone does not re-run refresh.
    val unlocked = ThemePassages.unlocked()
    val ready = MultilingualEmbedding.installed(context)
    val enoughMemory = MultilingualEmbedding.enoughMemory(context)
    // Keyed by the outline too, so an edited note re-runs the suggestions; LaunchedEffect cancels
    // a run that a later change supersedes.
    val outlineIdentity = notes.joinToString("\u001f") { it.text } +
        (if (ready) "|m" else "|-") +
        (if (unlocked) "|u" else "|-")
    LaunchedEffect(document.fileName, outlineIdentity) {
        // Refresh receives the flags as they were when this run began. A newer key cancels this
        // run and starts another.
        model.refresh(notes, unlocked = unlocked, enoughMemory = enoughMemory)
    }
    // The shown state is bound to a name so the Rebuilding branch can read its done and total
    // counts.
    when (val shown = model.shown(notes.size, unlocked, enoughMemory)) {
        // The Empty state draws nothing, not even the header.
        ThemeSuggestionsModel.Shown.Empty -> {}
        ThemeSuggestionsModel.Shown.LowMemory -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .testTag("theme-suggestions-low-memory"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every visible state starts with the same header, so the section keeps its title
            // while it moves between states.
            Header()
            Text(
                text = stringResource(R.string.themes_suggest_low_memory),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This flag lives inside the low-memory branch, so it resets to closed whenever that
            // branch leaves composition.
            var desktopLink by remember { mutableStateOf(false) }
            TextButton(
                onClick = { desktopLink = true },
                modifier = Modifier.testTag("theme-suggestions-desktop"),
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) {
                Text(
                    stringResource(R.string.themes_suggest_desktop),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The dialog stays up while the flag is true. Dismissing it clears the flag.
            if (desktopLink) {
                DesktopLinkDialog(
                    placement = DesktopLink.Placement.THEMES,
                    onDismiss = { desktopLink = false },
                )
            }
        }
        ThemeSuggestionsModel.Shown.Locked -> Column(
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp).testTag("theme-suggestions-locked"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header()
            Text(
                text = stringResource(R.string.themes_suggest_locked),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The click calls requireUnlock directly on the UI thread, not in a coroutine.
            TextButton(
                onClick = { ThemePassages.requireUnlock() },
                modifier = Modifier.testTag("theme-suggestions-find"),
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) {
                Text(stringResource(R.string.themes_suggest_find), style = MaterialTheme.typography.labelMedium)
            }
        }
        ThemeSuggestionsModel.Shown.Passages -> Column(
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp).testTag("theme-suggestions"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Header()
            // Each suggestion is marked added when its id is in the model's added set, and it is
            // matched to the outline by that same id.
            for (found in model.suggestions) {
                // Open and add run as coroutines on the section's scope. Dismiss is a plain
                // synchronous call on the model.
                SuggestionRow(
                    found = found,
                    editable = document.editable,
                    added = found.suggestion.id in model.added,
                    onOpen = { scope.launch { openSource(context, found, onOpenSource) } },
                    onAdd = { scope.launch { addSuggestion(model, found, context, store) } },
                    onDismiss = { model.dismiss(found.suggestion.id) },
                )
            }
            // One save-failure line appears under the whole list rather than on the row that
            // failed.
            if (model.addFailed) {
                Text(
                    text = stringResource(R.string.themes_save_failed),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                text = stringResource(R.string.themes_suggest_footer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        ThemeSuggestionsModel.Shown.Offer -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .testTag("theme-suggestions-offer"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header()
            Text(
                text = stringResource(R.string.themes_suggest_offer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The download object is fetched again on each recomposition, and FetchModel reads its
            // state from it.
            FetchModel(download = MultilingualEmbedding.download(context))
        }
        is ThemeSuggestionsModel.Shown.Rebuilding -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .testTag("theme-suggestions-rebuilding"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header()
            // Counts are formatted for the app's first locale, so 12345 shows as "12,345" in
            // English and "12.345" in German.
            val appLocale = LocalConfiguration.current.locales[0]
            Text(
                text = stringResource(
                    R.string.similar_multilingual_building,
                    NumberFormat.getIntegerInstance(appLocale).format(shown.done),
                    NumberFormat.getIntegerInstance(appLocale).format(shown.total),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The indexer is remembered without a key, so this branch reuses one indexer and its
            // progress for as long as it stays composed.
            val indexer = remember { SimilarPassages.indexer(context) }
            // While the model reports indexing, the progress view replaces the button, so a second
            // run cannot be started from here.
            if (model.indexing) {
                IndexingProgress(indexer.progress)
            } else {
                OutlinedButton(
                    onClick = { scope.launch { indexNotes(model, notes, indexer) } },
                    modifier = Modifier.testTag("theme-suggestions-index-now"),
                ) {
                    Text(stringResource(R.string.similar_index_now))
                }
            }
        }
    }
}

/**
 * Draws the section title. The heading semantics let screen readers jump to it, and the icon is
 * decorative, so it has no content description.
 */
@Composable
private fun Header() {
    Row(Modifier.semantics { heading() }, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Outlined.Polyline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.themes_suggest_header),
            modifier = Modifier.padding(start = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * Draws one suggestion card: the paper title, the page, the passage, the note it is near, and the
 * actions. It holds no state; the added flag and every action come from the caller.
 */
@Composable
private fun SuggestionRow(
    found: ThemeSuggestionsModel.Found<ThemePassages.Paper>,
    editable: Boolean,
    added: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    val suggestion = found.suggestion
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(start = 10.dp, top = 10.dp, end = 4.dp, bottom = 4.dp)
            .testTag("theme-suggestion"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title takes the remaining width, so the page label keeps its own size. The page is
        // zero-based in the data, so page 0 shows as 1.
        Row(Modifier.padding(end = 6.dp), verticalAlignment = Alignment.Top) {
            Text(found.paper.open.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            // Where the passage sits in the paper.
            Text(
                text = stringResource(R.string.similar_page, suggestion.page + 1),
                modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Long passages are cut to five lines with an ellipsis. Open shows the full place in the
        // source.
        Text(suggestion.text, modifier = Modifier.padding(end = 6.dp),
            overflow = TextOverflow.Ellipsis, maxLines = 5,
            style = MaterialTheme.typography.bodyMedium)
        // The note the passage is close to.
        Row(Modifier.padding(end = 6.dp), verticalAlignment = Alignment.Top) {
            // The arrow is decorative and has no content description; the text beside it carries
            // the meaning.
            Icon(imageVector = Icons.Outlined.SubdirectoryArrowRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp).padding(top = 2.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = stringResource(R.string.themes_suggest_near, suggestion.note),
                modifier = Modifier.padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2, style = MaterialTheme.typography.labelMedium,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = onOpen, contentPadding = SmallButton) {
                Text(stringResource(R.string.themes_suggest_open), style = MaterialTheme.typography.labelMedium)
            }
            // In a read-only document there is no add button at all. Once the passage is added,
            // the button stays but is disabled.
            if (editable) OutlinedButton(onClick = onAdd, modifier = Modifier.testTag("theme-suggestion-add"),
                enabled = !added, contentPadding = SmallButton) {
                // The label switches to the added text as soon as the id appears in the model's
                // added set.
                Text(stringResource(if (added) R.string.themes_suggest_added else R.string.themes_suggest_add))
            }
            // The spacer pushes the dismiss icon to the end of the row.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onDismiss) {
                Icon(imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.themes_suggest_dismiss),
                    modifier = Modifier.size(16.dp))
            }
        }
    }
}

/** The multilingual model fetch's progress, or its failure and a button to start it. */
@Composable
private fun FetchModel(download: TranslationModelDownload) {
    // The locale formats the model's download size in the button label.
    val appLocale = LocalConfiguration.current.locales[0]
    // Downloading and verifying both show the same progress view with done and total.
    when (val state = download.state) {
        is TranslationModelDownload.State.Downloading ->
            Fetching(state.done, state.total)
        is TranslationModelDownload.State.Verifying -> Fetching(state.done, state.total)
        else -> {
            // A failure shows its message above the button, so the same button serves to retry.
            if (state is TranslationModelDownload.State.Failed) Text(
                text = fetchFailure(state),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // Failed or not yet started: the same button starts the fetch.
            TextButton(
                onClick = { download.start() },
                modifier = Modifier.testTag("theme-suggestions-fetch"),
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) {
                Text(stringResource(R.string.similar_multilingual_fetch,
                    MultilingualModel.sizeText(appLocale)),
                )
            }
        }
    }
}

/**
 * Compact padding shared by the open and add buttons on each card.
 */
private val SmallButton = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
