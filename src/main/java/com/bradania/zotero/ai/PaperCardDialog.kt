package com.bradania.zotero.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.annotation.StringRes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.export.paperCardLabels
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.settings.TranslationModelSection
import com.bradania.zotero.translation.LabelledCopies
import com.bradania.zotero.translation.TranslationAILabel
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.zotero.translation.aiLabelStyle
import com.bradania.zotero.translation.labelledTranslation
import com.bradania.zotero.translation.rememberTranslationAILabel
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.HorizontalDivider

/// Picks the source for opening a card: a local card read from app storage when the paper does not
/// travel with Ink sync, the live document's card when its Ink model is open, or the card read
/// from the paper's file otherwise.
@Composable
fun rememberPaperCardSource(paper: PaperCardSidecar.Paper, ink: InkDocModel? = null): PaperCardSource {
    val context = LocalContext.current
    // The source is rebuilt when the document, its travel flag, its file or the open Ink model
    // changes. The storage choice is made from travels before ink is considered.
    return remember(paper.documentId, paper.travels, paper.pdf, ink) {
        if (!paper.travels) {
            LocalCardSource(AndroidPaperCards.localStore(context), paper.cardKey)
        } else if (ink != null) {
            ReaderCardSource(ink)
        } else {
            FileCardSource(paper.pdf)
        }
    }
}

/// Has the paper card to show behind the Cards entry, and whether to offer making it. The
/// disk check runs in a producer coroutine, so the entry's arrival is deferred rather than
/// blocking the composition that calls this.
@Composable
fun rememberPaperCardEntry(paper: PaperCardSidecar.Paper?, source: PaperCardSource): Boolean {
    // A missing paper, or one that keeps no card, never shows the entry and skips the disk check.
    if (paper == null || !paper.keepsCard) return false
    val context = LocalContext.current
    val offered = AndroidOnDeviceAI.isOffered(context)
    val canRead = remember(paper) { paper.canRead }
    // Skip the disk check when it can't change the outcome: the entry shows without a card only
    // when offered and readable, both already known here.
    val turnsOnCard = !PaperCardAvailability.offersMake(hasCard = false, offered, canRead)
    // hasCard starts false and only turns true once the read completes, so the entry can appear
    // late. When turnsOnCard is false there is no read and hasCard stays at its initial value.
    val hasCard by
        produceState(initialValue = false, source.revision, turnsOnCard) {
            if (turnsOnCard) value = source.read() != null
        }
    return PaperCardAvailability.entryShown(hasCard, offered, canRead)
}

/**
 * The card dialog. One scrolling surface, top to bottom: title → translation affordance →
 * card fields → key passages → provenance, with the action foot beneath.
 */
@Composable
@Suppress("LongMethod")
fun PaperCardDialog(
  paper: PaperCardSidecar.Paper,
  source: PaperCardSource,
  // Where a made card is attributed.
  surface: Analytics.Surface,
  // Null where pages can't be opened; cited pages then show as plain text.
  onOpenPage: ((Int) -> Unit)?,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val maker = remember(paper) { paperCardMaker(context, surface) }
  // Leaving the dialog, or switching to another paper (which builds a new maker), cancels any make
  // still running.
  DisposableEffect(maker) { onDispose { maker.cancel() } }

  // Keeps the screen on while a card is being made.
  val making = maker.phase == PaperCardMaker.Phase.MAKING
  val view = LocalView.current
  // Keyed on making, so the flag is cleared as soon as making ends, and also when the dialog
  // leaves composition.
  DisposableEffect(making) {
    if (making) view.keepScreenOn = true
    onDispose { view.keepScreenOn = false }
  }
  val loaded by
    produceState<Loaded?>(initialValue = null, source.revision) {
      // Reading and decoding the card must not block composition.
      value = Loaded(source.read())
    }
  val labels = remember { paperCardLabels(context) }
  val card = loaded?.card

  // A fresh translation for each loaded card; it is offered only when the card supports the
  // current target language and nothing the translation needs is missing.
  val translation = remember(card) { CardTranslation(context.applicationContext) }
  val translating = TranslationTarget.translating
  val offersTranslation =
    remember(card, translating) {
      // With no card or no translation target there is nothing to offer.
      card != null && translating != null && PaperCardTranslation.offers(card.card, translating)
    }
  // Null hides the translation row. That happens when the card doesn't support the target or the
  // translation gate reports something missing.
  val language = translating?.takeIf { offersTranslation && ReadingTranslationGate.missing(context) == null }
  // The card's translations are machine output and carry the AI label.
  val aiLabel = rememberTranslationAILabel()
  // Back, an outside tap and the Close button all go through here, so a running make is cancelled
  // before the caller is told.
  val dismiss = remember(maker, onDismiss) { { maker.cancel(); onDismiss() } }
  // Following a cited page first dismisses the dialog.
  val openPageAction = onOpenPage?.let { open ->
    remember(dismiss, open) { { page: Int -> dismiss(); open(page) } }
  }
  // The Material dialog's own window width is what caps a wide card: the override stops it.
  val dialogProps = DialogProperties(usePlatformDefaultWidth = false)
  Dialog(onDismissRequest = dismiss, properties = dialogProps) {
    // The modifier order sets the width: widthIn caps the incoming maximum at 640dp first, then
    // fillMaxWidth takes 92% of that. A 400dp window gives a 368dp sheet; any window 640dp or
    // wider gives 92% of 640, about 589dp.
    Surface(
      shape = MaterialTheme.shapes.large,
      tonalElevation = 2.dp,
      // 92% of the window width, capped at 640dp wide and 760dp tall.
      modifier = Modifier
        .widthIn(max = 640.dp)
        .fillMaxWidth(0.92f)
        .heightIn(max = 760.dp)
    ) {
      // The actions are fixed; only the card body scrolls (a long card must
      // not push the close button off-sheet).
      Column {
        // With weight(1f, fill = false) the list sizes to a short card but gives way to the
        // divider and button row when the 760dp cap is reached.
        LazyColumn(
          modifier = Modifier
            .weight(1f, fill = false)
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          // The spacers are list items, so the top and bottom gaps scroll with the card.
          item { Spacer(Modifier.height(16.dp)) }
          // The dialog title is the paper's title.
          item { SelectionContainer { Text(paper.title, style = MaterialTheme.typography.titleMedium) } }
          // Copied to a local because a delegated `by` property can't be smart-cast. While it is
          // null the read hasn't finished, so only the title shows.
          val current = loaded
          val shownCard = current?.card
          val offered = AndroidOnDeviceAI.isOffered(context)
          val showsUnshared = PaperCardAvailability.showsUnshared(AppPrefs.inkSyncEnabled)
          if (current != null) {
            if (shownCard != null) {
              if (language != null) {
                item(key = "translation") {
                  CardTranslationRows(translation, language) { revealing ->
                    translation.show(revealing, scope, shownCard, language)
                  }
                }
              }
              // The lambda returns null for a sentence with no shown translation, and then only
              // the original is drawn.
              cardItems(shownCard, labels, openPageAction, aiLabel) { translation.shownText(it) }
              if (showsUnshared) {
                item { Footnote(stringResource(R.string.ai_cards_view_unshared)) }
              }
              // Remake, offered beside an existing card.
              if (PaperCardAvailability.offersRemake(hasCard = true, offered, paper.canRead)) {
                item {
                  Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                  ) {
                    // Offers the model download while the on-device model is missing.
                    if (AndroidOnDeviceAI.status(context) == OnDeviceAI.Status.NEEDS_MODEL) {
                      TranslationModelSection(false, null, null)
                    }
                    // Remaking passes the shown card to the maker. When the make completes, the
                    // source is told it changed.
                    val makeRemake: () -> Unit = remember(maker, scope, paper, shownCard, source) {
                      { maker.make(scope, paper, shownCard) { source.changed() } }
                    }
                    MakeCard(maker, R.string.ai_cards_view_remake, makeRemake)
                  }
                }
              }
            } else if (PaperCardAvailability.offersMake(hasCard = false, offered, paper.canRead)) {
              item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                  PaperCardPrerequisite(R.string.ai_cards_view_explain, false)
                  val makeInitial: () -> Unit = remember(maker, scope, paper, source) {
                    { maker.make(scope, paper) { source.changed() } }
                  }
                  MakeCard(maker, R.string.ai_cards_view_make, makeInitial)
                  // A card made on this phone stays with this phone — named only while sync
                  // exists at all.
                  if (showsUnshared) {
                    Footnote(stringResource(R.string.ai_cards_view_unshared))
                  }
                }
              }
            } else {
              // When there is no card and making isn't offered, only the explanation shows.
              item { Footnote(stringResource(R.string.ai_cards_view_explain)) }
            }
          }
          item { Spacer(Modifier.height(16.dp)) }
        }
        HorizontalDivider()
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.End
        ) { TextButton(onClick = dismiss) { Text(stringResource(R.string.close)) } }
      }
    }
  }
}

// The card's fields, its quoted passages and its provenance, one list item each.
private fun LazyListScope.cardItems(
  sidecar: PaperCardSidecar.SidecarCard,
  labels: PaperCardLabels,
  openPage: ((Int) -> Unit)?,
  aiLabel: TranslationAILabel?,
  translated: (String) -> String?
) {
  val card = sidecar.card
  // Every field gets an item, even an empty one. All keys in this list ("translation", "field-…",
  // "passages", "passage-…", "provenance") must stay distinct, since LazyColumn rejects duplicate
  // keys.
  for (field in PaperCardField.entries) {
    item(key = "field-${field.key}") {
      Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        Text(labels.name(field), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        // An empty field shows a dash.
        val sentences = card.sentences(field)
        if (sentences.isEmpty()) Footnote("—")
        for (sentence in sentences) {
          // Each cited page renders as its own jump link below.
          SelectionContainer { Text(sentence.text, style = MaterialTheme.typography.bodyMedium) }
          // The translation sits under its original in the variant color and carries the AI label.
          translated(sentence.text)?.let { shown ->
            LabelledCopies(aiLabel) {
              SelectionContainer {
                Text(labelledTranslation(shown, aiLabel, aiLabelStyle(MaterialTheme.typography.labelSmall.fontSize)), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
              }
            }
          }
          val pages = PaperCardExport.pages(sentence, card)
          if (pages.isNotEmpty()) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top
            ) {
              for (page in pages) PageRef(page, labels, openPage)
            }
          }
        }
      }
    }
  }
  val passages = card.quotedPassages
  if (passages.isNotEmpty()) {
    item(key = "passages") {
      Text(labels.passages, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
    }
    // Keyed by passage number, so two passages with the same number would collide.
    items(passages.size, key = { "passage-${passages[it].number}" }) { row ->
      val passage = passages[row]
      Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Passage 3 shows as "[P3]".
          Text("[P${passage.number}]", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
          PageRef(passage.page, labels, openPage)
        }
        SelectionContainer { Text(passage.text, style = MaterialTheme.typography.bodyMedium) }
      }
    }
  }
  item(key = "provenance") {
    // Formatted for the first locale in the current configuration.
    val date = PaperCardSidecar.dateText(
      sidecar.madeAtEpochSeconds, LocalConfiguration.current.locales[0]
    )
    Column(
      modifier = Modifier.padding(top = 8.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      // Provenance names the model and the date of generation.
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Icon(
          imageVector = Icons.Outlined.AutoAwesome, contentDescription = null,
          tint = MaterialTheme.colorScheme.primary,
          modifier = Modifier
            .padding(top = 2.dp)
            .size(16.dp)
        )
        // Both wordings take the model ID and the date; own-key models get their own wording.
        val text = if (AIOrigin.isOwnKey(sidecar.modelID)) {
          stringResource(R.string.ai_cards_view_provenance_own_key, sidecar.modelID, date)
        } else {
          stringResource(R.string.ai_cards_view_provenance, sidecar.modelID, date)
        }
        Footnote(text, Modifier.padding(start = 8.dp))
      }
      // Shown only when at least one item was dropped. The count goes into the string as text, so
      // 2 reads as "2".
      if (sidecar.dropped > 0) {
        Footnote(stringResource(R.string.ai_cards_dropped, sidecar.dropped.toString()))
      }
    }
  }
}

// One citation link: the attributed page, opening the paper where it can be followed
// and plain text where it cannot.
@Composable
private fun PageRef(
  page: Int,
  labels: PaperCardLabels,
  openPage: ((Int) -> Unit)?
) {
  // Pages are 0-based here: page index 4 is read out as page 5.
  val pageText = labels.pageText(page)
  if (openPage == null) {
    Text(pageText, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    return
  }
  // The link is named for what it does, with the page as a 1-based number, and rounded
  // for its focus and press indication.
  val open = stringResource(R.string.ai_cards_view_page_open, (page + 1).toString())
  // The padding comes after clickable, so the 4dp margin around the text is part of the tap
  // target.
  Text(
    pageText,
    modifier = Modifier
      .clip(RoundedCornerShape(4.dp))
      .clickable(onClickLabel = open) { openPage(page) }
      .semantics { contentDescription = open }
      .padding(horizontal = 4.dp, vertical = 4.dp),
    style = MaterialTheme.typography.labelLarge,
    color = MaterialTheme.colorScheme.primary,
  )
}

/**
 * Shows progress while a card is being made, and otherwise the button, plus a reason if the last
 * attempt failed.
 */
@Composable
private fun MakeCard(
  maker: PaperCardMaker,
  label: Int,
  onMake: () -> Unit
) {
  val context = LocalContext.current
  when (maker.phase) {
    PaperCardMaker.Phase.MAKING -> Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
      Text(stringResource(R.string.ai_cards_view_making), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    PaperCardMaker.Phase.IDLE, PaperCardMaker.Phase.FAILED -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Making needs the on-device model ready.
      Button(onClick = onMake, enabled = AndroidOnDeviceAI.status(context) == OnDeviceAI.Status.READY) {
        Icon(
          imageVector = Icons.Outlined.AutoAwesome, contentDescription = null,
          modifier = Modifier.size(18.dp)
        )
        Text(stringResource(label), modifier = Modifier.padding(start = 8.dp))
      }
      if (maker.phase == PaperCardMaker.Phase.FAILED) {
        // A refusal wins over a provider failure, and the generic message is used only when
        // neither applies.
        val failureRes = when {
          maker.refused -> R.string.ai_own_key_error_refused
          else -> maker.providerFailure?.let { OwnKeyMessages.res(it) } ?: R.string.ai_cards_view_failed
        }
        Footnote(stringResource(failureRes))
      }
    }
  }
}

/**
 * What making a card needs: the explanation, and the on-device model's download while that model
 * is missing.
 */
@Composable
fun PaperCardPrerequisite(@StringRes explain: Int = R.string.ai_cards_explain, fromReadingMode: Boolean = false) {
  Footnote(stringResource(explain))
  if (AndroidOnDeviceAI.status(LocalContext.current) == OnDeviceAI.Status.NEEDS_MODEL) {
    TranslationModelSection(fromReadingMode, null, null)
  }
}

// The translation affordance: one toggle that shows the card's translation, with its progress,
// its failure and a footer while it is shown.
@Composable
private fun CardTranslationRows(
  translation: CardTranslation,
  language: TranslationTargetLanguage,
  onShow: (Boolean) -> Unit
) {
  Column(
    modifier = Modifier.padding(top = 8.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .toggleable(value = translation.shown, role = Role.Switch, onValueChange = onShow),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      Text(stringResource(R.string.ai_cards_translate_toggle, language.displayName()), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
      // The row is the toggle; the switch only shows its state.
      Switch(checked = translation.shown, onCheckedChange = null)
    }
    // Progress and failure never show together; busy takes precedence.
    if (translation.busy) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
      ) {
        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
        Footnote(stringResource(R.string.ai_cards_translate_busy))
      }
    } else if (translation.failed) {
      // A provider failure gets its own message, with the generic translation failure as the
      // fallback.
      Footnote(stringResource(translation.providerFailure?.let { OwnKeyMessages.res(it) } ?: R.string.ai_cards_translate_failed))
    }
    // Stated on every appearance of the translation.
    if (translation.shown) Footnote(stringResource(R.string.ai_cards_translate_footer))
  }
}

// The one footnote style of the dialog: variant color, smallest body scale.
@Composable
internal fun Footnote(text: String, modifier: Modifier = Modifier) =
  Text(
    text,
    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier = modifier
  )
