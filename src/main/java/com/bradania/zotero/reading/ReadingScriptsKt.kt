@file:JvmName("ReadingScriptsKt")

package com.bradania.zotero.reading

import androidx.compose.ui.text.AnnotatedString

/** Styles a block's runs into an [AnnotatedString] under construction. */
fun AnnotatedString.Builder.addScriptStyles(runs: List<ScriptRun>, shift: ReadingScripts.Shift) {
    // Ranges are end-exclusive; runs should already be filtered by usable.
    for (run in runs) addStyle(ReadingScripts.style(run, shift), run.start, run.end)
}
