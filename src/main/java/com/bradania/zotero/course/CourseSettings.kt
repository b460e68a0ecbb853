/*
 * Renders the course part of the settings screen as two composables, each of which returns early
 * unless the current edition offers the course. The field picker reads the chosen field from the
 * course store and shows every CourseField as an option. On a selection it writes the field back
 * to the store and then sends an analytics signal. The credits section lists each bundled paper's
 * attribution, with a license link when the paper has a URL.
 */
package com.bradania.zotero.course

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.settings.ChoiceRow
import com.bradania.zotero.settings.LinkRow
import com.bradania.zotero.ui.HorizontalDivider

/**
 * The Course settings: the field picker and the attribution section for the bundled course papers. Both are shown
 * only when the current edition offers the course.
 */

/** The field picker — present only on BradaniaEdition.offersCourse. */
@Composable
fun CourseSettingsSection() {
    if (!BradaniaEdition.current.offersCourse) return
    val context = LocalContext.current
    // remember without a key keeps one store instance across recompositions.
    val store = remember { AndroidCourse.store(context) }
    val changes = store.changes
    // Re-read the chosen field whenever the store reports a change.
    val field = remember(changes) { store.field }
    Text(
        text = stringResource(R.string.course_settings_title),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 18.dp),
    )
    val options = buildList<Pair<CourseField?, String>> {
        // A "none" option is offered only while no field is chosen, so the row has an entry
        // matching a null selection; once a field is set, the option disappears.
        if (field == null) add(null to stringResource(R.string.course_settings_none))
        CourseField.entries.forEach { add(it to courseFieldLabel(it)) }
    }
    ChoiceRow(
        title = stringResource(R.string.course_settings_field),
        footer = stringResource(R.string.course_settings_footer),
        options = options,
        selected = field,
        onSelect = {
            if (it != null) {
                // Picking the null "none" entry does nothing, so a chosen field cannot be cleared
                // here.
                store.choose(it)
                // The signal is sent only after the store has accepted a non-null choice, tagged
                // with Via.SETTINGS.
                CourseSignals.fieldChosen(it, CourseSignals.Via.SETTINGS)
            }
        },
    )
}

/** Attribution for the bundled course papers, shown only when there are papers. */
@Composable
fun CourseCreditsSection() {
    if (!BradaniaEdition.current.offersCourse) return
    val context = LocalContext.current
    val papers = remember { AndroidCourse.library(context).papers }
    // With no papers, neither the divider nor the heading is drawn.
    if (papers.isEmpty()) return
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 10.dp),
    )
    Text(text = stringResource(R.string.course_credits_title), style = MaterialTheme.typography.bodyLarge)
    Text(
        text = stringResource(R.string.course_credits_footer),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
    )
    papers.forEach { paper ->
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            SelectionContainer {
                Text(text = paper.meta.attribution, style = MaterialTheme.typography.bodySmall)
            }
            // The attribution text is always shown, but the link row appears only when licenseURL
            // is not empty.
            if (paper.meta.licenseURL.isNotEmpty()) LinkRow(paper.meta.license, paper.meta.licenseURL)
        }
    }
}
