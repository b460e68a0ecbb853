package com.bradania.zotero.reader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R
import com.bradania.zotero.ai.AIEngine
import com.bradania.zotero.ai.LocalModel
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeyMessages
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.settings.TranslationSettingsDialog
import com.bradania.zotero.translation.LabelledCopies
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.SystemTranslation
import com.bradania.zotero.translation.TranslatedSelection
import com.bradania.zotero.translation.TranslationChecks
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.translation.TranslationOffloadProvider
import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.zotero.translation.TranslationUnitRun
import com.bradania.zotero.translation.aiLabelStyle
import com.bradania.zotero.translation.labelledTranslation
import com.bradania.zotero.translation.rememberTranslationAILabel
import com.bradania.zotero.translation.translationAILabel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RowScope receiver matches the content slot type of Material3 buttons, so these pass in directly.
 */
private val copyButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.reader_copy))
}

private val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.reader_cancel))
}

/**
 * The selection-translation state bound to this app's reader gate.
 */
class SelectionTranslation(
    scope: CoroutineScope,
    translate: suspend (
        text: String,
        language: TranslationTargetLanguage,
        stillVisible: () -> Boolean,
        onChunk: (String) -> Unit,
    ) -> TranslatedSelection,
    gate: (OpenPaper) -> ReadingTranslationGate.Toggle,
    ready: () -> Boolean,
    language: () -> TranslationTargetLanguage? = { TranslationTarget.translating },
) : SelectionTranslationState<OpenPaper>(
    scope = scope,
    translate = translate,
    gate = { gate(it).selectionAnswer },
    ready = ready,
    language = language,
) {
    // With a null context, the gate is always OFF and ready is always false, so translate should
    // not be reached; if it is, it throws IOException at call time rather than during
    // construction.
    constructor(app: Context?, scope: CoroutineScope) : this(
        scope = scope,
        translate = { text, language, stillVisible, onChunk ->
            // Without a context the request fails instead of the constructor.
            translateSelectionText(
                app ?: throw IOException("no context"), text, language, stillVisible, onChunk,
            )
        },
        gate = { paper ->
            if (app == null) ReadingTranslationGate.Toggle.OFF else ReadingTranslationGate.ask(app, paper)
        },
        ready = { app != null && ReadingTranslationGate.missing(app) == null },
    )
}

/**
 * What a selection does under each gate setting: start translating, ask for setup, or nothing.
 */
val ReadingTranslationGate.Toggle.selectionAnswer: SelectionTranslationState.Answer
  get() = when (this) {
    ReadingTranslationGate.Toggle.ON -> SelectionTranslationState.Answer.START
    ReadingTranslationGate.Toggle.SETUP -> SelectionTranslationState.Answer.SETUP
    // PURCHASE and OFF both leave a selection untranslated with no prompt.
    ReadingTranslationGate.Toggle.PURCHASE, ReadingTranslationGate.Toggle.OFF ->
      SelectionTranslationState.Answer.NOTHING
  }

/**
 * Translates one selection. When the route lands on this device, the local model translates it and
 * [onText] receives the text as the model writes it.
 */
suspend fun translateSelectionText(app: Context, text: String, language: TranslationTargetLanguage, isCancelled: () -> Boolean, onText: (String) -> Unit): TranslatedSelection =
  translateSelectionText(text, language) {
    // The model is acquired before the try so that release runs exactly once for every successful
    // acquire, even when translation throws or is cancelled.
    LocalModel.acquire()
    try {
      val written = LocalModel.translateUnit(
        app,
        TranslationUnitRun.Request(text, target = language),
        isCancelled,
        onText
      )?.takeIf { it.isTranslation }?.text ?: throw IOException("not translated")
      TranslatedSelection(written, Analytics.TranslationEngine.THIS_DEVICE)
    } finally {
      LocalModel.release()
    }
  }

/**
 * Picks the engine for a selection. When the text needs model work, the user's own key answers if it
 * is active, then the PC offload if it is usable; otherwise the route decides between the system
 * translator and [onThisDevice].
 */
suspend fun translateSelectionText(text: String, language: TranslationTargetLanguage, onThisDevice: suspend () -> TranslatedSelection): TranslatedSelection = withContext(Dispatchers.IO) {
  val source = TranslationSourceLanguage.detect(text, "en")
  val route = TranslationTarget.route(language, source)
  // A SYSTEM route without model work skips the own key and the PC offload and goes straight to
  // the route below.
  val asksOutOfThisApp = route == TranslationTarget.Route.ON_DEVICE ||
    TranslationTarget.takesModelWork(language, source)

  if (asksOutOfThisApp) {
    // With the user's own key active, its translation answers; a failure here is not passed on to
    // any other engine.
    val live = OwnKey.live
    // An empty trimmed reply throws rather than falling through to the offload or route engines.
    if (live?.activeEngine() == AIEngine.OWN_KEY) {
      val written = OwnKey.translation.translateText(text, language.english, null).trim()
      if (written.isEmpty()) throw IOException("empty")
      return@withContext TranslatedSelection(written, Analytics.TranslationEngine.OWN_KEY)
    }
  }

  if (asksOutOfThisApp) {
    val reached = TranslationOffload.provider?.takeIf { it.isUsable() }
    if (reached != null) {
      try {
        val written = reached.translate(text, language.english, null).trim()
        // An empty or rejected PC result is dropped silently and the route below is tried instead.
        if (written.isNotEmpty() && TranslationChecks.rejection(text, written) == null) {
          return@withContext TranslatedSelection(written, Analytics.TranslationEngine.PC)
        }
      } catch (declined: TranslationOffloadProvider.Declined) {
        // A definite refusal ends the attempt instead of moving on to the routes below.
        throw declined
      } catch (error: CancellationException) {
        // Cancellation is rethrown here so that the generic Exception catch below cannot swallow
        // it and let work continue after the caller stopped.
        throw error
      } catch (error: Exception) {
        // Any other failure falls through to the route below.
      }
    }
  }

  when (route) {
    TranslationTarget.Route.SYSTEM -> {
      val system = SystemTranslation.provider ?: throw IOException("no system translator")
      // If acquire throws, release is not called, because the try starts after it.
      system.acquire(source, language.code)
      val written = try {
        // single() throws unless the provider returns exactly one result for the one input.
        system.translate(listOf(text), source, language.code).single().trim()
      } finally {
        system.release(source, language.code)
      }
      if (written.isEmpty()) throw IOException("empty")
      TranslatedSelection(written, Analytics.TranslationEngine.SYSTEM)
    }
    // Nothing on this device can translate this language pair.
    TranslationTarget.Route.UNAVAILABLE -> throw IOException("nothing here translates $source into ${language.code}")
    // ON_DEVICE is reached only when the own key is not active and the offload was absent,
    // unusable or failed.
    TranslationTarget.Route.ON_DEVICE -> onThisDevice()
  }
}

/**
 * Shows the selected passage with its translation and status, and offers copy and hide actions.
 * Nothing is shown while there is no selection source.
 */
@Composable
fun SelectionTranslationCard(controller: ReaderController, modifier: Modifier = Modifier) {
  val translation = controller.selectionTranslation

  // Setup opens the translation settings dialog; closing it reports back to the selection state.
  if (translation.setupWanted != null) {
    TranslationSettingsDialog(controller.paper, translation::setupClosed)
  }
  val source = translation.source ?: return

  val label = rememberTranslationAILabel()

  val app = LocalContext.current

  val clipboard = LocalClipboardManager.current

  val panelShape = RoundedCornerShape(12.dp)

  Surface(
    modifier = modifier.fillMaxWidth(),
    shape = panelShape,
    color = MaterialTheme.colorScheme.surfaceVariant,
    tonalElevation = 2.dp,
    shadowElevation = 4.dp
  ) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
      Text(
        source,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
      )
      // The translation is read once, so the shown text and the copied text come from the same
      // value.
      val text = translation.text
      text?.let { translated ->
        LabelledCopies(label) {
          SelectionContainer {
            Text(
              labelledTranslation(translated, label, aiLabelStyle(12.sp)),
              style = MaterialTheme.typography.bodyMedium,
              modifier = Modifier
                .padding(top = 6.dp)
                // A full selection runs long; cap it so the card never floods the page.
                .heightIn(max = 220.dp)
                .verticalScroll(rememberScrollState())
            )
          }
        }
      }
      // failed is checked before busy, so a failure message wins when both are set.
      val status = when {
        // A specific named reason outranks the generic string.
        translation.failed -> stringResource(
          translation.providerFailure?.let { message -> OwnKeyMessages.res(message) }
            ?: R.string.reader_translate_selection_failed
        )
        translation.busy -> stringResource(R.string.reading_translation_working)
        else -> null
      }
      if (status != null) {
        // Failures use the error color, and progress text is dimmed to 70% alpha.
        val statusColor = if (translation.failed) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
        Text(
          status,
          style = MaterialTheme.typography.labelSmall,
          color = statusColor,
          modifier = Modifier.padding(top = 4.dp)
        )
      }
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End
      ) {
        // Copy is offered only when a translation exists and no work is in progress.
        if (text != null && !translation.busy) {
          TextButton(
            onClick = {
              // The copy carries the AI label wherever one applies.
              clipboard.setText(AnnotatedString(translationAILabel(app)?.copied(text) ?: text))
            }
          ) {
            Text(stringResource(R.string.common_copy))
          }
        }

        TextButton(onClick = translation::hide) {
          Text(stringResource(R.string.reader_translate_selection_collapse))
        }
      }
    }
  }
}
