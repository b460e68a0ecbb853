/*
 * Builds the rows of the own-AI-key settings section, all driven by an OwnKeySetupModel and an
 * OwnKeySettings that OwnKeyRows passes down. OwnKeyRows lays out a header, the model's quick
 * steps, the test and use rows once a provider is chosen, a guide link and the foldable details.
 * Text fields write into the model's draft properties on every keystroke, and they call
 * commitDrafts only when focus leaves the field or the keyboard's Done action fires. Menu picks
 * set a draft and commit at once. On each recomposition the rows read back from the model the test
 * result, key notice, invalid-address flag and fetched model choices, and show them as status
 * lines or footnotes.
 */
package com.bradania.zotero.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.ai.OwnKeyMessages
import com.bradania.zotero.ai.OwnKeyProvider
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.ai.OwnKeySetupModel
import com.bradania.zotero.ai.QuickStep
import com.bradania.zotero.help.GuideLinks
import com.bradania.zotero.ui.FoldRow
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.ui.NUDGE_ORANGE
import com.bradania.zotero.ui.SetupPartsSpacing
import com.bradania.zotero.ui.SetupStepRow
import com.bradania.zotero.ui.StepNumber
import com.bradania.zotero.ui.appLocale

/**
 * The rows of "Use your own AI key": the quick setup steps, the key in use,
 * a link to the guide and the foldable details.
 */
@Composable
internal fun OwnKeyRows(
    settings: OwnKeySettings,
    setup: OwnKeySetupModel,
    turnOn: (() -> Unit)?,
) {
    // The start padding indents the whole block. spacedBy adds 4 dp between rows, on top of the
    // top padding that many of the rows add themselves.
    Column(
        modifier = Modifier.padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The heading semantics let screen-reader users jump straight to this title.
        Text(
            stringResource(R.string.ai_easy_header),
            modifier = Modifier.padding(top = 8.dp).semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        // The steps are drawn even before a provider is picked. With no provider, the key-page and
        // paste steps draw nothing, so only the company picker shows.
        QuickSetupSteps(settings, setup)
        // The test, in-use and use rows all need a chosen provider, so none of them appear until
        // one is picked.
        if (setup.provider != null) KeyInUseRows(settings, setup, turnOn)
        // "ai-key" is the guide page name that GuideLinks opens in the app's language.
        GuideMoreRow("ai-key")
        // The details: endpoint for the local option, model, the filing numbers,
        // the violation report page.
        setup.provider?.let { provider ->
            DetailsRows(settings, setup, provider)
        }
    }
}

/**
 * The quick setup steps the model lists: the provider picker, opening the
 * provider's key page, and pasting the key.
 */
@Composable
private fun QuickSetupSteps(settings: OwnKeySettings, model: OwnKeySetupModel) {
    // The context is read here during composition, because the click lambda below runs outside
    // composition and can't read composition locals.
    val context = LocalContext.current
    val provider = model.provider
    // Step numbers come from each step's position in the model's list, not from what is drawn. If
    // the list is COMPANY, GET_KEY, PASTE and the provider has no key page, the rows show 1 and 3.
    model.steps.forEachIndexed { i, step ->
        when (step) {
            // The label depends on isMainland. The menu options pair each provider id with its
            // display name, so chooseProvider receives the id. The shown value falls back to the
            // choose-provider prompt while provider is null.
            QuickStep.COMPANY -> MenuRow(
                label = stringResource(
                    if (settings.isMainland) R.string.ai_easy_company_mainland
                    else R.string.ai_own_key_provider,
                ),
                value = provider?.let { companyName(model, it) }
                    ?: stringResource(R.string.ai_own_key_choose_provider),
                options = model.providers.map { it.id to companyName(model, it) },
                step = i + 1,
                onSelect = model::chooseProvider,
            )
            QuickStep.GET_KEY -> {
                // A provider without a key page gets no row for this step, but the step's number
                // is still used up.
                val keyPage = provider?.keyPage
                if (keyPage != null) {
                    SetupStepRow(
                        step = i + 1,
                        title = stringResource(R.string.ai_easy_get_key),
                        detail = stringResource(R.string.ai_easy_get_key_detail, provider.name),
                        spacing = SetupPartsSpacing.TOUCH,
                        external = true,
                    ) {
                        // The model is told that the page was opened before the launch is tried,
                        // so this call happens even when the launch fails.
                        model.keyPageOpened()
                        // startActivity throws when no browser is installed — and a
                        // click handler that throws would kill the whole app.
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(keyPage)),
                            )
                        }
                    }
                }
            }
            // The paste button and the key field appear only once a provider is chosen.
            QuickStep.PASTE -> if (provider != null) {
                // The button is disabled while a paste is under way or while a connection test is
                // Running. working = model.pasting drives the row's busy look.
                SetupStepRow(
                    step = i + 1,
                    title = stringResource(R.string.ai_easy_paste),
                    detail = stringResource(R.string.ai_easy_paste_detail),
                    spacing = SetupPartsSpacing.TOUCH,
                    working = model.pasting,
                    enabled = !model.pasting && model.test !is OwnKeySetupModel.Test.Running,
                    onClick = model::paste,
                )
                // The field is masked, because secret is true. The label marks the key as optional
                // when the provider doesn't need one. The saved-key placeholder is set only when
                // the model reports a stored key, and the text field shows it only while the draft
                // is empty.
                DraftField(
                    value = model.keyDraft,
                    onValueChange = { model.keyDraft = it },
                    label = stringResource(
                        if (provider.needsKey) R.string.ai_own_key_key
                        else R.string.ai_own_key_key_optional,
                    ),
                    keyboardType = KeyboardType.Password,
                    onCommit = model::commitDrafts,
                    placeholder = if (model.hasStoredKey) stringResource(R.string.ai_own_key_key_saved) else null,
                    secret = true,
                )
                // A null notice draws nothing, so the line disappears as soon as the model clears
                // its notice.
                KeyNoticeLine(model.keyNotice)
            }
        }
    }
}

/**
 * The test button, then either the key in use with its turn-on and stop
 * buttons, or a button to use the configured endpoint.
 */
@Composable
private fun KeyInUseRows(
    settings: OwnKeySettings,
    model: OwnKeySetupModel,
    turnOn: (() -> Unit)?,
) {
    // The test button always comes first, whether or not an endpoint is ready.
    TestRow(settings, model)
    // A ready endpoint shows the in-use line with its stop button. Failing that, an endpoint that
    // is only configured shows a Use button. With neither, only the test row appears.
    val readyEndpoint = settings.readyEndpoint()
    val storedEndpoint = settings.configuredEndpoint()
    if (readyEndpoint != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Key,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text all the width left after the icon, so a long endpoint name
            // wraps instead of pushing the row off screen.
            Text(
                stringResource(R.string.ai_own_key_in_use, readyEndpoint.displayName),
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Callers that pass null for turnOn get no turn-on button, only the stop button.
        if (turnOn != null) {
            Button(onClick = turnOn, content = `ComposableSingletons$OwnKeySetupRowsKt`.aiOwnKeyTurnOnLabel)
        }
        // stop receives the same endpoint object whose name this composition shows.
        TextButton(onClick = { model.stop(readyEndpoint) }, content = `ComposableSingletons$OwnKeySetupRowsKt`.aiOwnAuthStopLabel)
    } else if (storedEndpoint != null) {
        // This button offers to put the stored endpoint into use. It appears only when that
        // endpoint is configured but not ready.
        Button(
            onClick = model::use,
            modifier = Modifier.padding(top = 4.dp),
            content = `ComposableSingletons$OwnKeySetupRowsKt`.aiEasyUseLabel,
        )
    }
}

/**
 * The foldable details: the server address where the provider takes one, the
 * model, the filing numbers and the report link.
 */
@Composable
private fun DetailsRows(
    settings: OwnKeySettings,
    model: OwnKeySetupModel,
    provider: OwnKeyProvider,
) {
    // The open state lives in the model rather than in remember, and the toggle just flips it.
    FoldRow(
        label = stringResource(R.string.ai_easy_details),
        open = model.detailsOpen,
        spacing = SetupPartsSpacing.TOUCH,
        onToggle = { model.detailsOpen = !model.detailsOpen },
    )
    // When folded, the function returns early, so none of the detail rows below are composed.
    if (!model.detailsOpen) return
    if (provider.takesTypedUrl) {
        DraftField(
            value = model.urlDraft,
            onValueChange = { model.urlDraft = it },
            label = stringResource(R.string.ai_own_key_url),
            keyboardType = KeyboardType.Uri,
            onCommit = model::commitDrafts,
            placeholder = if (provider.id == OwnKeyProvider.LOCAL_SERVER.id) {
                "http://192.168.1.10:11434"
            } else {
                "https://"
            },
        )
        // The invalid-address footnote follows the model's urlInvalid flag and uses the error
        // color.
        if (model.urlInvalid) SettingsFootnote(stringResource(R.string.ai_own_key_url_invalid), error = true)
    }
    ModelRow(provider, model)
    // mainlandConfig may be null. In that case the online number and the report link are both
    // skipped.
    val config = settings.mainlandConfig()
    val filedService = provider.filedService
    val filingNumber = provider.filingNumber
    // The filing line needs both the filed service and the filing number. The online number
    // appears only inside this case, while the report link below depends only on the config.
    if (filedService != null && filingNumber != null) {
        SettingsFootnote(stringResource(R.string.ai_own_key_filing, filedService, filingNumber))
        config?.onlineNumber?.let {
            SettingsFootnote(stringResource(R.string.ai_own_key_online_number, it))
        }
    }
    // The report page opens through LinkRow, with the config's URL and the report label.
    config?.reportUrl?.let { LinkRow(stringResource(R.string.ai_own_key_report), it) }
}

/** The provider's name, marked when it's the recommended one. */
@Composable
private fun companyName(model: OwnKeySetupModel, provider: OwnKeyProvider): String =
    if (provider.id == model.recommendedId) {
        // The recommended provider's name is wrapped in the recommended string. Every other
        // provider's name is used as it stands, both in the menu and as the row's value.
        stringResource(R.string.ai_easy_recommended, provider.name)
    } else {
        provider.name
    }

/** What the last paste or typed key turned up: an empty clipboard or a key of another shape. */
@Composable
private fun KeyNoticeLine(notice: OwnKeySetupModel.KeyNotice?) {
    // The when covers every notice case, so adding a new KeyNotice type forces a branch here.
    when (notice) {
        null -> Unit
        // An empty clipboard is shown in the orange nudge color rather than as an error footnote.
        // The two wrong-shape cases use the error color and name the provider.
        OwnKeySetupModel.KeyNotice.ClipboardEmpty -> Text(
            stringResource(R.string.ai_easy_clipboard_empty),
            color = NUDGE_ORANGE,
            style = MaterialTheme.typography.bodySmall,
        )
        is OwnKeySetupModel.KeyNotice.PastedWrongShape -> SettingsFootnote(
            text = stringResource(R.string.ai_easy_key_shape_mismatch, notice.provider),
            error = true,
        )
        is OwnKeySetupModel.KeyNotice.TypedWrongShape -> SettingsFootnote(
            text = stringResource(R.string.ai_easy_key_shape_typed, notice.provider),
            error = true,
        )
    }
}

/** A link to the guide page for [page], in the app's language. */
@Composable
private fun GuideMoreRow(page: String) {
    // The URI handler and locale are captured during composition for use in the click handler.
    val uriHandler = LocalUriHandler.current
    val locale = appLocale()
    // The whole row is one button for accessibility. The vertical padding is applied after
    // clickable, so it enlarges the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { GuideLinks.open(uriHandler, page, null, locale) }
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.help_more),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // The icon is decorative, so it has a null description; the text already says what the row
        // does.
        Icon(
            Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = null,
            modifier = Modifier.padding(start = 4.dp).size(14.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * The model: a menu of the suggested models for filed providers, otherwise a
 * field with a menu of the fetched choices.
 */
@Composable
private fun ModelRow(provider: OwnKeyProvider, model: OwnKeySetupModel) {
    // Providers with a filing number are limited to their suggested models. Each option uses the
    // same string as its value and its label, and picking one commits at once.
    if (provider.filingNumber != null) {
        MenuRow(
            label = stringResource(R.string.ai_own_key_model),
            value = model.modelDraft,
            options = provider.suggestedModels.map { it to it },
            onSelect = {
                model.modelDraft = it
                model.commitDrafts()
            },
        )
    } else {
        // The menu's open state is local to this row and is lost when the row leaves composition.
        var open by remember { mutableStateOf(false) }
        Box {
            // Here the model id is typed freely and committed on focus loss or Done. The trailing
            // button only opens the menu.
            DraftField(
                value = model.modelDraft,
                onValueChange = { model.modelDraft = it },
                label = stringResource(R.string.ai_own_key_model),
                keyboardType = KeyboardType.Ascii,
                onCommit = model::commitDrafts,
                trailingIcon = {
                    IconButton(onClick = { open = true }, content = `ComposableSingletons$OwnKeySetupRowsKt`.arrowDropDownIcon)
                },
            )
            // The Box anchors the menu to the field, so the menu drops down beneath it.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Picking a fetched choice replaces the draft and commits right away, without
                // waiting for focus to leave the field.
                model.modelChoices.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(choice) },
                        onClick = {
                            open = false
                            model.modelDraft = choice
                            model.commitDrafts()
                        },
                    )
                }
                // The divider is drawn only when there are choices above the fetch item; an empty
                // list leaves the fetch item alone.
                if (model.modelChoices.isNotEmpty()) HorizontalDivider()
                // Asks the server for the models it offers.
                DropdownMenuItem(
                    text = `ComposableSingletons$OwnKeySetupRowsKt`.aiOwnKeyListModelsText,
                    onClick = {
                        open = false
                        model.fetchModels()
                    },
                )
            }
        }
    }
}

/** Test, then what the test said: the reply, or the reason it failed. */
@Composable
private fun TestRow(settings: OwnKeySettings, model: OwnKeySetupModel) {
    // While a test is running, the button is disabled and shows a spinner beside its label.
    val running = model.test is OwnKeySetupModel.Test.Running
    // Testing needs either a configured endpoint or unsaved drafts; with neither, the button stays
    // disabled.
    OutlinedButton(
        onClick = model::testConnection,
        modifier = Modifier.padding(top = 4.dp),
        enabled = !running &&
            (settings.configuredEndpoint() != null || model.hasDrafts),
    ) {
        Text(stringResource(R.string.ai_own_key_test))
        if (running) {
            CircularProgressIndicator(
                modifier = Modifier.padding(start = 8.dp).size(16.dp),
                strokeWidth = 2.dp,
            )
        }
    }
    // Idle and Running add nothing under the button. A success shows the reply text, and a failure
    // shows the mapped problem.
    when (val result = model.test) {
        OwnKeySetupModel.Test.Idle, OwnKeySetupModel.Test.Running -> {}
        is OwnKeySetupModel.Test.Succeeded -> StatusLine(
            icon = Icons.Outlined.CheckCircle,
            text = stringResource(R.string.ai_own_key_test_ok, result.text),
            color = MaterialTheme.colorScheme.primary,
        )
        is OwnKeySetupModel.Test.Failed -> StatusLine(
            icon = Icons.Outlined.ErrorOutline,
            text = ownKeyProblemText(result.problem),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Maps a failed test's problem to its message string. Of the key messages, only REJECTED is
 * formatted with the problem's detail text.
 */
@Composable
private fun ownKeyProblemText(problem: OwnKeySetupModel.Problem): String = when (problem) {
    OwnKeySetupModel.Problem.UrlInvalid -> stringResource(R.string.ai_own_key_url_invalid)
    OwnKeySetupModel.Problem.NoModels -> stringResource(R.string.ai_own_key_error_no_models)
    is OwnKeySetupModel.Problem.Key -> {
        // OwnKeyMessages picks the string resource for the key message. The detail argument is
        // passed only for REJECTED.
        val res = OwnKeyMessages.res(problem.message)
        if (problem.message == OwnKeyMessage.REJECTED) stringResource(res, problem.detail) else stringResource(res)
    }
}

/** Top-aligned so the icon sits by the first line of a reply that wraps. */
@Composable
private fun StatusLine(icon: ImageVector, text: String, color: Color) {
    // The 2 dp top padding on the icon lines it up with the text's first line.
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(16.dp),
            tint = color,
        )
        Text(
            text,
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = color,
        )
    }
}

/**
 * A label with a dropdown button showing value. Each option pairs the value handed to onSelect
 * with the label shown in the menu, and the menu closes before onSelect runs.
 */
@Composable
private fun <T> MenuRow(
    label: String,
    value: String,
    options: List<Pair<T, String>>,
    /** Present in the company row only. */
    step: Int? = null,
    onSelect: (T) -> Unit,
) {
    // The open state is remembered per MenuRow, so each menu opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the company row passes a step, so the other menu rows line up without a number.
        if (step != null) {
            StepNumber(step)
            Spacer(Modifier.width(10.dp))
        }
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Box {
            TextButton(onClick = { open = true }) {
                Text(value)
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (option, optionLabel) ->
                    DropdownMenuItem(
                        text = { Text(optionLabel) },
                        onClick = {
                            open = false
                            onSelect(option)
                        },
                    )
                }
            }
        }
    }
}

/**
 * A single-line text field that commits its draft when focus leaves it or on
 * the keyboard's Done action.
 */
@Composable
private fun DraftField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    onCommit: () -> Unit,
    placeholder: String? = null,
    secret: Boolean = false,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // focused records the last known focus, so a commit fires only when focus goes from focused to
    // unfocused. onFocusChanged also reports the initial unfocused state, and without this flag
    // that report would commit when the field first appears.
    var focused by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .onFocusChanged {
                // Done does not clear focus, so pressing Done and then leaving the field calls
                // onCommit twice for the same text.
                if (focused && !it.isFocused) onCommit()
                focused = it.isFocused
            },
        label = { Text(label) },
        // No autocorrect: it would alter pasted keys and model ids.
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = keyboardType,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onCommit() }),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = trailingIcon,
        singleLine = true,
    )
}

/**
 * A small footnote with 4 dp above and below. error switches its color from onSurfaceVariant to
 * the theme's error color.
 */
@Composable
internal fun SettingsFootnote(text: String, error: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
