/*
 * Renders the keyboard-shortcut settings: a collapsible section that lists every action's chords
 * by scope, offers per-action record and reset plus a reset-all, and hosts a dialog that captures
 * a new chord. ShortcutsSection reads the current map from KeyBindings.current and writes every
 * change through AppPrefs.updateKeyMap, logging each write to Analytics right after it. Its local
 * state decides which dialog is open: the recorder for one action, or a confirmation for a reset
 * that would take chords from other actions. While the recorder dialog is shown it sets
 * KeyBindings.recording and sends key events to a ShortcutRecorder, which holds the heard chord
 * and the problem and closes the dialog through its callback. ChordCaps draws any list of cap-name
 * lists, both in the rows and in the dialog.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.bradania.zotero.R
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.keys.KeyAction
import com.bradania.zotero.keys.KeyBindings
import com.bradania.zotero.keys.KeyMap
import com.bradania.zotero.keys.KeyScope
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * The "Shortcuts" settings section: every action grouped by scope, its
 * chords per row with record and reset, the [ShortcutRecorder] dialog, and
 * "reset all". Every chord shown comes from [KeyBindings].
 */
@Composable
fun ShortcutsSection() {
	// Only this flag uses rememberSaveable, so only it survives recreation; an open recorder or
	// conflict prompt is lost with the composition.
	var expanded by rememberSaveable { mutableStateOf(false) }
	// Non-null while the recorder dialog is open for that action; a row's onRecord sets it and the
	// recorder's callback clears it.
	var recording by remember { mutableStateOf<KeyAction?>(null) }
	// Non-null while the confirmation for a reset that would take other actions' chords is shown.
	var conflictAction by remember { mutableStateOf<KeyAction?>(null) }
	// One snapshot per composition feeds the rows, the reset-all enabled state and the conflict
	// list; the confirm button rereads KeyBindings.current when it is clicked.
	val map = KeyBindings.current
	// Expanding the section counts as using the shortcuts feature.
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.clickable(role = Role.Button) {
				expanded = !expanded
				// The hint is reported only on the change to expanded, never on collapse.
				if (expanded) HintCenter.featureUsed(HintId.SHORTCUTS)
			}
			.padding(vertical = 10.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Box(modifier = Modifier.width(28.dp)) {
			Icon(
				Icons.Outlined.Keyboard,
				contentDescription = null,
				modifier = Modifier.size(22.dp),
				tint = MaterialTheme.colorScheme.primary,
			)
		}
		Column(modifier = Modifier.weight(1f).padding(start = 10.dp, end = 8.dp)) {
			Text(stringResource(R.string.keys_title), style = MaterialTheme.typography.bodyLarge)
			Text(
				stringResource(R.string.keys_settings_intro),
				style = MaterialTheme.typography.bodySmall,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
			)
		}
		Icon(
			Icons.Outlined.let { if (expanded) it.ExpandLess else it.ExpandMore },
			contentDescription = null,
			tint = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}
	// When collapsed, nothing below composes, the dialogs included.
	if (!expanded) return
	Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
		Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
			// Replaces the whole map with KeyMap.factory, so it is disabled when map.hasCustom is
			// false; the analytics call passes null because no single action is involved.
			OutlinedButton(
				onClick = {
					AppPrefs.updateKeyMap(KeyMap.factory)
					Analytics.keysRemapped(null, Analytics.RemapKind.RESET_ALL)
				},
				enabled = map.hasCustom,
				content = `ComposableSingletons$ShortcutSettingsKt`.keysResetAllLabel,
			)
		}
		// Headings follow KeyScope.entries order and rows follow KeyAction.entries order within
		// each scope; a scope with no actions still gets its heading.
		for (scope in KeyScope.entries) {
			// Mark the scope titles as headings so screen-reader heading
			// navigation can jump between them.
			Text(
				stringResource(KeyLabels.of(scope.labelKey)),
				style = MaterialTheme.typography.labelLarge,
				color = MaterialTheme.colorScheme.primary,
				modifier = Modifier.padding(top = 12.dp, bottom = 2.dp).semantics { heading() },
			)
			KeyAction.entries.filter { it.scope == scope }.forEach { action ->
				ShortcutRow(
					action = action,
					map = map,
					onRecord = { recording = action },
					onReset = {
						// Resetting may take chords that other actions hold
						// now; in that case ask before doing it.
						if (map.resetTakes(action).isEmpty()) {
							// An empty resetTakes means the reset moves no chord away from another
							// action, so it is applied at once.
							AppPrefs.updateKeyMap(map.reset(action))
							Analytics.keysRemapped(
								action.id,
								Analytics.RemapKind.RESET
							)
						} else {
							// Otherwise the reset waits for the confirmation dialog below, which
							// lists what would be taken.
							conflictAction = action
						}
					},
				)
			}
		}
	}
	// Keyed on the action, so the same recorder, with its heard chord and problem, persists across
	// recompositions and a different action gets a fresh one; its callback clears recording, which
	// removes the dialog.
	recording?.let { action ->
		val recorder = remember(action) { ShortcutRecorder(action) { recording = null } }
		ShortcutRecorderDialog(recorder)
	}
	conflictAction?.let { action ->
		AlertDialog(
			onDismissRequest = { conflictAction = null },
			title = { Text(stringResource(KeyLabels.of(action.labelKey))) },
			text = {
				Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
					// Recomputed from the snapshot map; each pair gives a chord and the action
					// that holds it now, shown one line per pair.
					for ((chord, taker) in map.resetTakes(action)) {
						Text(stringResource(R.string.keys_record_conflict, chord.text(), stringResource(KeyLabels.of(taker.labelKey))))
					}
				}
			},
			confirmButton = {
				TextButton(onClick = {
					AppPrefs.updateKeyMap(KeyBindings.current.reset(action))
					Analytics.keysRemapped(action.id, Analytics.RemapKind.RESET)
					conflictAction = null
				}, content = `ComposableSingletons$ShortcutSettingsKt`.keysResetLabel)
			},
			dismissButton = {
				TextButton(onClick = { conflictAction = null }, content = `ComposableSingletons$ShortcutSettingsKt`.genericCancelLabel)
			},
		)
	}
}

@Composable
private fun ShortcutRow(
	action: KeyAction,
	map: KeyMap,
	onRecord: () -> Unit,
	onReset: () -> Unit,
) {
	// The 44dp minimum height keeps every row the same touch height, whether or not it has a reset
	// button.
	Row(
		modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(8.dp),
	) {
		Text(
			stringResource(KeyLabels.of(action.labelKey)),
			style = MaterialTheme.typography.bodyMedium,
			modifier = Modifier.weight(1f),
		)
		// Fixed bindings are displayed but not editable.
		val chords = map.shownChordsOf(action)
			.map { chord -> chord.caps() }
		// Fixed actions get the same inner padding as the editable box but no border and no click
		// handler.
		if (action.fixed) {
			Box(modifier = Modifier.padding(horizontal = 10.dp)) { ChordCaps(chords) }
		} else {
			// The action's label serves as the click label, so a screen reader announces which
			// shortcut the button records.
			val recordLabel = stringResource(KeyLabels.of(action.labelKey))
			Surface(
				modifier = Modifier.clickable(
					role = Role.Button,
					// Role only names the control type; say what it does.
					onClickLabel = recordLabel,
					onClick = onRecord,
				),
				shape = MaterialTheme.shapes.small,
				border = androidx.compose.foundation.BorderStroke(
					1.dp,
					MaterialTheme.colorScheme.outlineVariant
				),
			) {
				Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
					ChordCaps(chords)
				}
			}
		}
		// The reset button appears only for customised actions; otherwise a spacer of the same
		// 36dp keeps the chord column aligned across rows.
		if (map.isCustom(action)) {
			IconButton(onClick = onReset, modifier = Modifier.size(36.dp), content = `ComposableSingletons$ShortcutSettingsKt`.undoIcon)
		} else {
			Spacer(modifier = Modifier.size(36.dp))
		}
	}
}

/** One line of key caps: chords separated by "/", cap names joined by "+". */
@Composable
fun ChordCaps(chords: List<List<String>>) {
	// An empty list shows the "none" text in place of caps.
	if (chords.isEmpty()) {
		Text(
			stringResource(R.string.keys_none),
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
		)
		return
	}
	// Key caps read left-to-right: keep the line LTR even in a right-to-left
	// locale so the separators stay between the right caps.
	CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
		Row(
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// For [["Ctrl","K"],["F2"]] this draws Ctrl + K / F2: "/" before every chord but the
			// first, "+" before every cap but the first.
			chords.forEachIndexed { i, chord ->
				if (i > 0) {
					Text(
						"/",
						style = MaterialTheme.typography.bodySmall,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
					)
				}
				chord.forEachIndexed { j, cap ->
					if (j > 0) {
						Text(
							"+",
							style = MaterialTheme.typography.bodySmall,
							color = MaterialTheme.colorScheme.onSurfaceVariant,
						)
					}
					KeyCap(cap)
				}
			}
		}
	}
}

@Composable
private fun KeyCap(key: String) {
	// Half-alpha surfaceVariant fill with an outline makes each cap read as a separate key.
	Surface(
		shape = MaterialTheme.shapes.extraSmall,
		color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
		border = androidx.compose.foundation.BorderStroke(
			1.dp,
			MaterialTheme.colorScheme.outlineVariant
		),
	) {
		Text(key, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
	}
}

/**
 * The recording dialog: it intercepts key events for the [ShortcutRecorder];
 * KeyBindings.recording is set while it is shown.
 */
@Composable
fun ShortcutRecorderDialog(recorder: ShortcutRecorder) {
	// Back or a tap outside cancels through the recorder, the same as the Cancel button.
	Dialog(onDismissRequest = recorder::cancel) {
		val focusRequester = remember { FocusRequester() }
		// Runs once when the dialog content enters composition; onDispose clears the flag however
		// the dialog closes, so it cannot stay set afterwards.
		DisposableEffect(Unit) {
			KeyBindings.recording = true
			RecordingDisposable()
		}
		// Requested after the first composition, so the bordered box below holds focus and key
		// events reach this Surface's preview handler without a tap.
		LaunchedEffect(Unit) { requestRecorderFocus(focusRequester) }
		// Kept stable per recorder; onPreviewKeyEvent passes on recorder.onKey's result, and true
		// consumes the event before the focused box sees it.
		val onKey = remember(recorder) { RecorderKeyHandler(recorder) }
		Surface(
			shape = MaterialTheme.shapes.large,
			tonalElevation = 2.dp,
			modifier = Modifier
				.widthIn(max = 440.dp)
				.onPreviewKeyEvent(onKey),
		) {
			Column(
				modifier = Modifier.padding(24.dp),
				verticalArrangement = Arrangement.spacedBy(12.dp),
			) {
				Text(
					stringResource(KeyLabels.of(recorder.action.labelKey)),
					style = MaterialTheme.typography.titleLarge,
				)
				Box(
					modifier = Modifier
						.fillMaxWidth()
						.heightIn(min = 64.dp)
						.border(1.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.medium)
						.focusRequester(focusRequester)
						.focusable()
						.padding(12.dp),
					contentAlignment = Alignment.Center,
				) {
					// Null until the recorder has captured a chord.
					val heard = recorder.heard
					if (heard == null) {
						Text(
							stringResource(R.string.keys_record_prompt),
							style = MaterialTheme.typography.bodyLarge,
							color = MaterialTheme.colorScheme.onSurfaceVariant,
						)
					} else {
						ChordCaps(listOf(heard.caps()))
					}
				}
				// Reserved gives a single message; Taken gives one line per holder, each naming
				// the heard chord and that holder's label.
				when (val problem = recorder.problem) {
					is ShortcutRecorder.Problem.Reserved -> ProblemText(
						stringResource(R.string.keys_record_reserved, recorder.heard?.text() ?: ""),
					)
					is ShortcutRecorder.Problem.Taken -> problem.holders.forEach { holder ->
						ProblemText(
							stringResource(R.string.keys_record_conflict, recorder.heard?.text() ?: "", stringResource(KeyLabels.of(holder.labelKey))),
						)
					}
					null -> Unit
				}
				Text(
					stringResource(R.string.keys_record_hint),
					style = MaterialTheme.typography.bodySmall,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
				)
				Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
					// Offered only when the heard chord is taken by another
					// action.
					if (recorder.problem is ShortcutRecorder.Problem.Taken) {
						// Reassigning is reachable only while the problem is Taken, so a chord
						// with no conflict or a reserved one offers only Cancel.
						TextButton(onClick = ReassignShortcut(recorder), content = `ComposableSingletons$ShortcutSettingsKt`.keysRecordTakeLabel)
					}
					TextButton(onClick = CancelShortcut(recorder), content = `ComposableSingletons$ShortcutSettingsKt`.genericCancelLabel)
				}
			}
		}
	}
}

@Composable
private fun ProblemText(text: String) {
	// Error colour separates these warnings from the neutral prompt and hint text.
	Text(
		text,
		style = MaterialTheme.typography.bodyMedium,
		color = MaterialTheme.colorScheme.error,
	)
}

/**
 * Callback form of cancel; it finishes without storing any change.
 */
private class CancelShortcut(private val receiver: ShortcutRecorder) : () -> Unit {
	override fun invoke() {
		receiver.cancel()
	}
}

/**
 * Callback form of reassign; it does nothing unless a Taken conflict is parked.
 */
private class ReassignShortcut(private val receiver: ShortcutRecorder) : () -> Unit {
	override fun invoke() {
		receiver.reassign()
	}
}

/**
 * Route a Compose [KeyEvent] into the recorder; a key press is passed as 0, anything else as 1.
 */
private class RecorderKeyHandler(private val recorder: ShortcutRecorder) : (KeyEvent) -> Boolean {
	/**
	 * Every event counts as consumed, since onKey always returns true; key-up arrives as 1 and is
	 * swallowed unrecorded.
	 */
	override fun invoke(event: KeyEvent): Boolean = recorder.onKey(
		event.nativeKeyEvent.keyCode,
		event.nativeKeyEvent.metaState,
		if (event.type != KeyEventType.KeyDown) 1 else 0,
	)
}

private class RecordingDisposable : DisposableEffectResult {
	/**
	 * Runs when the effect leaves composition, so the flag is cleared however recording ends.
	 */
	override fun dispose() {
		KeyBindings.recording = false
	}
}
