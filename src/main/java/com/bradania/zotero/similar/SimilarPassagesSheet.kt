/*
 * Shows a similar-passages search in a dialog over the reader, using the state held by a
 * SimilarPanel and a PassageIndexer. The dialog always shows the query text first and a driver
 * footnote last. Between them, the body depends on the panel's status: a spinner, a missing-model
 * note, an index-now offer, a failure note, or the ranked results followed by the multilingual
 * block. Taps call back into the panel (load, indexNow, fetchModel) or into onOpen with a flag
 * that picks where the passage opens. The lambda constants and the item key and content-type
 * classes at either end of the file are standalone pieces for building lazy lists.
 */
package com.bradania.zotero.similar

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.embedding.MultilingualModel
import com.bradania.zotero.translation.TranslationModelDownload
import com.bradania.zotero.ui.HorizontalDivider
import java.text.NumberFormat
import kotlinx.coroutines.delay

/**
 * Row content for a done button, worded with the account screen's done string rather than the
 * similar_done string that the sheet's own header button uses.
 */
internal val DoneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_done)) }

// Loading state: a centred progress indicator with breathing room.
internal val LoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    }
}

// Failure state: a muted failure note.
internal val FailedNote: @Composable LazyItemScope.() -> Unit =
    { Note(stringResource(R.string.similar_failed)) }

// Empty state: a muted "nothing found" note.
internal val NoResultsNote: @Composable LazyItemScope.() -> Unit =
    { Note(stringResource(R.string.similar_no_results)) }

// The trailing footer note in muted small print; only the top gap is added here.
internal val FooterText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.similar_footer),
        modifier = Modifier.padding(top = 14.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * This label and the secondary one below both render the same similar_index_now string, so only
 * the name tells them apart.
 */
internal val IndexNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.similar_index_now)) }

internal val IndexNowSecondaryLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.similar_index_now)) }

/**
 * Worded with similar_open_beside, the same string that ResultRow's beside button uses.
 */
internal val OpenBesideLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.similar_open_beside)) }

/**
 * Worded with similar_open, while ResultRow's here button uses similar_open_here.
 */
internal val OpenLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.similar_open)) }

/**
 * The "Similar passages" sheet: what [panel] is searching for and the passages it found, in a dialog over the reader.
 *
 * ### States
 * - **Loading** — a spinner.
 * - **Model unavailable** — a note, and the model fetch when it is offered or under way.
 * - **Nothing indexed** — the library has not been indexed yet; offers to index it now.
 * - **Failed** — a note.
 * - **Results** — ranked passages, each with its paper and page, followed by the multilingual offer (see [Multilingual]).
 */
@Composable
fun SimilarPassagesSheet(
    panel: SimilarPanel,
    indexer: PassageIndexer,
    canOpenBeside: Boolean,
    onOpen: (SimilarPassages.Result, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Copied into a local val so that the when below can smart-cast it to Ready and read its
    // results.
    val status = panel.status
    // Used as an effect key, so the reload effect restarts whenever the status enters or leaves
    // NothingIndexed.
    val nothingIndexed = status is SimilarPanel.Status.NothingIndexed

    // When nothing was indexed and the indexer has since written passages, search again after a short delay.
    LaunchedEffect(panel, nothingIndexed, indexer.revision) {
        // The effect reads panel.indexing but does not key on it, so this check runs only when
        // panel, nothingIndexed or indexer.revision changes. Example: with status NothingIndexed
        // and indexing false, a revision change from 0 to 1 waits the delay and then reloads.
        if (status is SimilarPanel.Status.NothingIndexed && indexer.revision > 0 && !panel.indexing) {
            // If the revision changes again during the wait, the effect restarts and the wait
            // starts over. Only the last of a quick run of writes then triggers a load, and
            // leaving the composition cancels it.
            delay(RELOAD_DELAY_MILLIS)
            panel.load()
        }
    }

    // With the platform default width turned off, the width comes from the Surface's 640 dp cap. A
    // dismiss outside the dialog or a back press calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // BoxWithConstraints supplies maxHeight, and the Surface is capped at 90% of it. For
        // example, an 800 dp window gives a sheet of at most 720 dp.
        BoxWithConstraints {
            Surface(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 640.dp)
                    .heightIn(max = maxHeight * 0.9f)
                    .testTag("similar-sheet"),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.background,
                tonalElevation = 2.dp,
            ) {
                Column {
                    // The title takes weight 1, which pushes the done button to the end of the
                    // row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.similar_title),
                            modifier = Modifier.weight(1f).semantics { heading() },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        TextButton(onClick = onClose) {
                            Text(stringResource(R.string.similar_done))
                        }
                    }

                    // The items always come in this order: the query block, then the
                    // status-specific items, then the driver footnote.
                    LazyColumn(
                        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 20.dp),
                    ) {
                        item {
                            // The text the sheet is searching for.
                            Header(stringResource(R.string.similar_query_header), Modifier.padding(top = 8.dp, bottom = 4.dp))
                            // When the panel has no query, the block shows only the two headers
                            // and the divider. Otherwise the query is cut to six lines with an
                            // ellipsis.
                            panel.query?.let { query ->
                                Text(
                                    query.text,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 6,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            HorizontalDivider(modifier = Modifier.padding(top = 12.dp))
                            Header(stringResource(R.string.similar_results_header), Modifier.padding(top = 12.dp, bottom = 4.dp))
                        }

                        // Ready is matched by type because it carries results. The other statuses
                        // are matched by equality.
                        when (status) {
                            SimilarPanel.Status.Loading -> item {
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator()
                                }
                            }

                            // The fetch controls appear only while a fetch is offered or running.
                            // Otherwise this state is just the note.
                            SimilarPanel.Status.ModelUnavailable -> item {
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Note(stringResource(R.string.similar_model_missing))
                                    // The multilingual model can be fetched even when no model is available.
                                    if (panel.offer || panel.fetching) FetchModel(panel = panel, indexer = indexer)
                                }
                            }

                            SimilarPanel.Status.NothingIndexed -> item {
                                NothingIndexed(panel, indexer)
                            }

                            // Worded with similar_unreadable, while the FailedNote constant above
                            // uses similar_failed.
                            SimilarPanel.Status.Failed -> item {
                                Note(stringResource(R.string.similar_unreadable))
                            }

                            is SimilarPanel.Status.Ready -> {
                                val results = status.results
                                // An empty result list shows this note, and the multilingual block
                                // is still added after it.
                                if (results.isEmpty()) item { Note(stringResource(R.string.similar_empty)) }
                                // Each row is keyed by its result id, which lets rows keep their
                                // state across reorders. Lazy lists require keys to be unique, so
                                // two results with the same id would make this fail.
                                items(results.size, key = { results[it].id }) { index ->
                                    ResultRow(
                                        result = results[index],
                                        canOpenBeside = canOpenBeside,
                                        onOpen = onOpen,
                                    )
                                }
                                item { Multilingual(panel, indexer) }
                            }
                        }

                        // The driver footnote is added in every status, after all other items.
                        item {
                            Text(
                                stringResource(R.string.similar_driver),
                                modifier = Modifier.padding(top = 16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shown when no passages are indexed yet: explains why, and either shows the indexing progress or offers to index now.
 */
@Composable
private fun NothingIndexed(panel: SimilarPanel, indexer: PassageIndexer) {
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.similar_nothing_indexed),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // While indexing runs, the progress replaces the button, so the user cannot start a second
        // run from here.
        if (panel.indexing) {
            IndexingProgress(indexer.progress)
        } else {
            // remember keyed on panel keeps one lambda instance across recompositions until the
            // panel changes.
            val index: () -> Unit = remember(panel) { { panel.indexNow() } }
            OutlinedButton(onClick = index, modifier = Modifier.testTag("similar-index-now")) {
                Text(stringResource(R.string.similar_index_now))
            }
        }
    }
}

/**
 * The multilingual offer below the results.
 *
 * When the offer is open or a fetch is under way, shows the fetch controls and the offer text. Otherwise, while the
 * index is being rebuilt, shows the indexing progress and how far the rebuild has come; else nothing.
 */
@Composable
private fun Multilingual(panel: SimilarPanel, indexer: PassageIndexer) {
    // Held as a local val so that the null check below lets the code read first and second safely.
    val rebuilding = panel.rebuilding

    // With no offer and no fetch, this block shows only a rebuild in progress. When nothing is
    // rebuilding, it shows nothing at all.
    if (!panel.offer && !panel.fetching) {
        if (rebuilding == null) return
        Column(modifier = Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (panel.indexing) {
                IndexingProgress(indexer.progress)
            } else {
                val index: () -> Unit = remember(panel) { { panel.indexNow() } }
                OutlinedButton(onClick = index, modifier = Modifier.testTag("similar-index-now")) {
                    Text(stringResource(R.string.similar_index_now))
                }
            }
            // Counts use the locale's grouping for the configuration's first locale. For example,
            // 12345 in an English locale shows as 12,345.
            val numbers = NumberFormat.getIntegerInstance(LocalConfiguration.current.locales[0])
            Text(
                stringResource(
                    R.string.similar_multilingual_building,
                    numbers.format(rebuilding.first),
                    numbers.format(rebuilding.second),
                ),
                modifier = Modifier.testTag("similar-multilingual-building"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        return
    }

    // FetchModel shows nothing when the panel has no multilingual download, so in that case only
    // the offer text is left.
    Column(modifier = Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FetchModel(panel, indexer)
        Text(
            stringResource(R.string.similar_multilingual_offer),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** The button that fetches the model, or the progress of the fetch in hand, or what the last attempt ran into. */
@Composable
private fun FetchModel(panel: SimilarPanel, indexer: PassageIndexer) {
    // Returns early, showing nothing, when the panel has no multilingual entry or that entry has
    // no download.
    val controller = panel.multilingual?.download ?: return
    val locale = LocalConfiguration.current.locales[0]
    // Downloading and Verifying both show the same bar with the same label, fed by done and total.
    // Every other state falls through to the failure text and the button.
    when (val state = controller.state) {
        is TranslationModelDownload.State.Downloading -> Fetching(state.done, state.total)
        is TranslationModelDownload.State.Verifying -> Fetching(state.done, state.total)

        else -> {
            // The failure message sits above the button, so the user sees why the last try stopped
            // and can try again.
            if (state is TranslationModelDownload.State.Failed) {
                Text(
                    fetchFailure(state),
                    modifier = Modifier.testTag("similar-multilingual-failed"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (panel.indexing) {
                // While the library is being indexed, show that progress instead of the fetch button.
                IndexingProgress(indexer.progress)
            } else {
                // The button is disabled while panel.fetching is set, so a tap during a fetch does
                // nothing.
                val fetch: () -> Unit = remember(panel) { { panel.fetchModel() } }
                OutlinedButton(
                    onClick = fetch,
                    enabled = !panel.fetching,
                    modifier = Modifier.testTag("similar-multilingual-fetch"),
                ) {
                    // The label includes the model's size text, formatted for the current locale.
                    Text(stringResource(R.string.similar_multilingual_fetch, MultilingualModel.sizeText(locale)))
                }
            }
        }
    }
}

/**
 * Shows the downloading label over a determinate bar. The fraction is done over total, clamped to
 * 0..1, and is 0 while total is not positive. For example, 30 of 120 gives 0.25.
 */
@Composable
fun Fetching(done: Long, total: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.similar_multilingual_downloading), style = MaterialTheme.typography.labelMedium)
        // The bar reads this remembered lambda, which is rebuilt only when done or total changes.
        val fraction = remember(done, total) {
            { if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f }
        }
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier.fillMaxWidth().testTag("similar-multilingual-progress"),
        )
    }
}

/** What the last fetch ran into, worded with the translation settings strings. */
@Composable
fun fetchFailure(state: TranslationModelDownload.State.Failed): String = when (state.reason) {
    // A positive HTTP status is named in the message, for example 404. Otherwise the generic
    // download-failed text is shown.
    TranslationModelDownload.Reason.NETWORK ->
        if (state.httpStatus > 0) stringResource(R.string.settings_translation_error_http, state.httpStatus)
        else stringResource(R.string.settings_translation_download_failed)

    TranslationModelDownload.Reason.CORRUPT -> stringResource(R.string.settings_translation_download_corrupt)
    // Both byte counts go through formatFetchFailureSize, so a formatting error still yields a
    // readable message.
    TranslationModelDownload.Reason.SPACE -> stringResource(
        R.string.settings_translation_error_space,
        formatFetchFailureSize(LocalContext.current, state.needed),
        formatFetchFailureSize(LocalContext.current, state.available),
    )
    // DISK shares the generic failed text with a network failure that has no HTTP status.
    TranslationModelDownload.Reason.DISK -> stringResource(R.string.settings_translation_download_failed)
}

/** A short file size for the no-space message, falling back to a plain byte count if formatting fails. */
private fun formatFetchFailureSize(context: Context, bytes: Long): String = try {
    // Any Throwable from the formatter falls back to a raw count. For example, 2048 becomes "2048
    // B".
    Formatter.formatShortFileSize(context, bytes)
} catch (error: Throwable) {
    "$bytes B"
}

/**
 * The text shows embedded and total once progress is known, and the papers wording before that.
 * The bar follows the same split.
 */
@Composable
fun IndexingProgress(progress: PassageIndexer.Progress?) {
    Text(
        if (progress != null) {
            stringResource(R.string.similar_indexing, progress.embedded, progress.total)
        } else {
            stringResource(R.string.similar_indexing_papers)
        },
        style = MaterialTheme.typography.labelMedium,
    )
    // Determinate once a total is known, indeterminate until then.
    if (progress != null && progress.total > 0) {
        // The total > 0 check above guards this division. For example, 50 of 200 gives 0.25.
        val fraction = remember(progress) { { progress.embedded.toFloat() / progress.total } }
        LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth())
    } else {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

/**
 * One result: the paper title and score, the section, the passage and its page, with buttons to open it here or,
 * when [canOpenBeside], beside the reader.
 */
@Composable
private fun ResultRow(
    result: SimilarPassages.Result,
    canOpenBeside: Boolean,
    onOpen: (SimilarPassages.Result, Boolean) -> Unit,
) {
    // Each row carries the similar-result test tag, so tests can count the rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .testTag("similar-result"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title takes the free width and wraps to two lines at most, which keeps the score at
        // the end.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                result.paper.title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
            )
            // How close the match is, as a percentage.
            Text(
                SimilarPanel.percent(result.score),
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The section line appears only when sectionTitle returns non-null for the path.
        SimilarPanel.sectionTitle(result.sectionPath)?.let { section ->
            Text(
                section,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            result.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 5,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The page is shown plus one, so a stored 0 reads as page 1.
            Text(
                stringResource(R.string.similar_page, result.page + 1),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The beside button is shown only when opening beside is possible. It passes true to
            // onOpen.
            if (canOpenBeside) {
                val beside = remember(result, onOpen) { { onOpen(result, true) } }
                TextButton(onClick = beside) { Text(stringResource(R.string.similar_open_beside)) }
            }
            // The here button is always shown and passes false. Both lambdas are remembered per
            // result and onOpen.
            val here = remember(result, onOpen) { { onOpen(result, false) } }
            TextButton(onClick = here) { Text(stringResource(R.string.similar_open_here)) }
        }
    }
}

/**
 * Marked as a heading for accessibility and drawn in the primary colour, to set it apart from the
 * muted notes.
 */
@Composable
private fun Header(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Muted body text with a small vertical gap, shared by every note in the sheet.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** How long to wait before searching again once passages have been indexed into an empty corpus. */
private const val RELOAD_DELAY_MILLIS = 800L

/**
 * A key function that ignores its input and always returns null, typed as Void? so that null is
 * its only value.
 */
object SimilarItemNullKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? {
        return null
    }
}

/**
 * Turns a per-item key function into a per-index one. An index outside items throws from the list
 * lookup.
 */
class SimilarItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/**
 * The per-index counterpart for content types, with the same lookup and the same out-of-range
 * behaviour.
 */
class SimilarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}

/**
 * A list item that shows one result row and then a divider. The sheet's Ready branch calls
 * ResultRow directly, so its rows have no dividers.
 */
@Composable
fun LazyItemScope.SimilarPassageItem(
    index: Int,
    items: List<SimilarPassages.Result>,
    canOpenBeside: Boolean,
    onOpen: (SimilarPassages.Result, Boolean) -> Unit,
) {
    val result = items[index]
    ResultRow(result = result, canOpenBeside = canOpenBeside, onOpen = onOpen)
    HorizontalDivider()
}
