/*
 * Shows a full-height bottom sheet that asks where a paper's PDF is, counts what happens through
 * an Analytics tally, and reports a single choice back. rememberPdfWhereabouts keeps one
 * PdfWhereaboutsAsk, composes the sheet while its request is non-null and passes ask::finish as
 * the callback. Plain rows and the Later button go through answer, which continues only if
 * tally.choose accepts the choice, then hides the sheet and calls onChosen. Guide rows and "more"
 * links open help pages through GuideLinks and leave the question open. Dismissing the sheet, or
 * the composition leaving, reports LATER.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.help.GuideLinks
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.ChoiceRowWords
import com.bradania.zotero.ui.appLocale
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks where a paper's PDF lives when it can't open. Each row either answers the sheet directly
 * or, when it has a guide page, offers a "more" link to that page. [canOpenLocal] decides which
 * rows are listed ([PdfWhereaboutsRequest.rows]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfWhereaboutsSheet(
  request: PdfWhereaboutsRequest,
  canOpenLocal: Boolean,
  onChosen: (Analytics.OpenGuideChoice) -> Unit,
) {
  // One tally per request, so a recomposition does not count the sheet again.
  val cause = request.guide.cause
  val tally = remember(request) { Analytics.OpenGuideTally(cause) }
  // Keyed on request, so openGuideShown runs once for each request that is shown, not on every
  // recomposition, and runs again when a new request replaces the old one.
  LaunchedEffect(request) {
    Analytics.openGuideShown(cause, request.countsWebDavHint)
  }

  // Skipping the half-open state means the sheet is either fully open or hidden.
  val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // Scoped to this composition and used by answer to run the suspending hide().
  val scope = rememberCoroutineScope()
  val uriHandler = LocalUriHandler.current
  val locale = appLocale()

  ModalBottomSheet(
    onDismissRequest = {
      // Dismissing an unanswered sheet counts as choosing "later".
      if (!tally.isFinished) {
        // The tally records a dismissal before the caller hears LATER. The isFinished check stops
        // a sheet that was already answered from reporting a second time.
        tally.disappeared()
        onChosen(Analytics.OpenGuideChoice.LATER)
      }
    },
    sheetState = state,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 24.dp)
        .padding(bottom = 16.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Text(
        stringResource(R.string.library_where_title),
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.semantics { heading() },
      )
      // A blank title is left out, so no empty line takes up space.
      if (request.paperTitle.isNotBlank()) {
        Text(
          request.paperTitle,
          style = MaterialTheme.typography.bodyMedium,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Text(
        request.message,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )

      // Tap anywhere on a row without a guide to answer it; a guide row only links to its page.
      Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Which rows appear depends on canOpenLocal. Each choice then gets its wording and
        // optional guide page from PdfWhereabouts.row for this cause.
        request.rows(canOpenLocal).forEach { choice ->
          val row = PdfWhereabouts.row(choice, cause)
          // The title comes from the row's own text if it has one, otherwise from the label of the
          // request's fix for that choice. If neither exists, return@forEach skips this row only,
          // and the loop goes on to the next choice.
          val title = row.title?.let { stringResource(pdfWhereaboutsRes(it)) }
            ?: request.fixFor(choice)?.label?.let { stringResource(it) }
            ?: return@forEach
          val detail = row.detail?.let { stringResource(pdfWhereaboutsRes(it)) }
          val guide = row.guide
          // A guide row is drawn unselected and is not clickable as a whole. Its More link counts
          // guideOpened and opens the page, but the sheet stays up and unanswered.
          if (guide != null) {
            Column(
              Modifier.fillMaxWidth().padding(vertical = 8.dp),
              verticalArrangement = Arrangement.Top,
            ) {
              ChoiceRowWords(title, detail, selected = false)
              MoreLink {
                tally.guideOpened()
                open(uriHandler, locale, guide)
              }
            }
          } else {
            // A row without a guide is clickable across its full width and answers the sheet with
            // its choice.
            Column(
              Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { answer(tally, scope, state, onChosen, choice) }
                .padding(vertical = 10.dp),
              verticalArrangement = Arrangement.Top,
            ) {
              ChoiceRowWords(title, detail, selected = true)
            }
          }
        }
      }

      // General help for the cause, when it has a page.
      PdfWhereabouts.more(cause)?.let { page -> MoreLink { open(uriHandler, locale, page) } }
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Later goes through answer like any row, so it is counted by tally.choose and waits for
        // the hide before calling onChosen, unlike the dismiss path.
        TextButton(onClick = { answer(tally, scope, state, onChosen, Analytics.OpenGuideChoice.LATER) }) {
          Text(
            stringResource(R.string.open_guide_later),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }
  }
}

/**
 * Counts the choice, hides the sheet, then hands the caller the answer. Dropped if the tally
 * already has an answer.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun answer(
  tally: Analytics.OpenGuideTally,
  scope: CoroutineScope,
  state: SheetState,
  onChosen: (Analytics.OpenGuideChoice) -> Unit,
  choice: Analytics.OpenGuideChoice,
) {
  // When choose returns false, nothing happens, so a second tap during the hide animation does not
  // produce a second answer.
  if (!tally.choose(choice)) return
  // invokeOnCompletion also runs if the hide coroutine is cancelled, so onChosen is called even
  // when the sheet leaves composition mid-animation.
  scope.launch { state.hide() }.invokeOnCompletion { onChosen(choice) }
}

private fun open(uriHandler: UriHandler, locale: Locale, page: PdfWhereabouts.Page) {
  GuideLinks.open(uriHandler, page.slug, page.anchor, locale)
}

/** A "more" link with an open-in-new icon. */
@Composable
private fun MoreLink(onClick: () -> Unit) {
  Row(
    Modifier
      .clickable(role = Role.Button, onClick = onClick)
      .padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    Text(
      stringResource(R.string.help_more),
      style = MaterialTheme.typography.labelLarge,
      color = MaterialTheme.colorScheme.primary,
    )
    // The text beside the icon already names the link, so the icon has no description.
    Icon(
      Icons.AutoMirrored.Outlined.OpenInNew,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  }
}

/**
 * Holds the pending question: while [PdfWhereaboutsAsk.request] is set the sheet is shown, and
 * leaving the composition answers it with "later".
 */
@Composable
fun rememberPdfWhereabouts(canOpenLocal: Boolean): PdfWhereaboutsAsk {
  // remember without keys keeps the same ask across recompositions, so a pending request survives
  // them.
  val ask = remember { PdfWhereaboutsAsk() }
  ask.request?.let { request ->
    PdfWhereaboutsSheet(request, canOpenLocal, ask::finish)
  }
  // onDispose runs when this composable leaves the composition and calls finish with LATER, so an
  // open question still gets an answer.
  DisposableEffect(ask) { onDispose { ask.finish(Analytics.OpenGuideChoice.LATER) } }
  return ask
}
