/*
 * Renders the course-material library as one scrolling list and supplies the row, field-prompt and
 * week-button pieces it or other screens use. CourseLibraryScreen gets the library and the
 * CourseStore from AndroidCourse, builds the row list with CourseRows.pinned, and stacks a title
 * row, an optional field prompt, the local-PDF block, the samples header and one CourseRow per
 * paper. courseFieldLabel turns a CourseField into display text for both the rows and the prompt's
 * menu. The prompt writes a chosen field back into the same store and reports the choice through
 * CourseSignals.
 */
package com.bradania.zotero.course

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ui.HorizontalDivider

/** 分野の表示名. */
@Composable
fun courseFieldLabel(field: CourseField): String = stringResource(
    when (field) {
        // The when has no else, so it must cover every CourseField constant; a newly added field
        // will not compile until it gets a string resource here. The function is @Composable only
        // because stringResource reads resources from the current composition.
        CourseField.CS -> R.string.course_field_cs
        CourseField.MATH -> R.string.course_field_math
        CourseField.CHEM -> R.string.course_field_chem
        CourseField.ENG -> R.string.course_field_eng
        CourseField.BIO -> R.string.course_field_bio
        CourseField.MED -> R.string.course_field_med
        CourseField.PSY -> R.string.course_field_psy
        CourseField.ECON -> R.string.course_field_econ
        CourseField.SOC -> R.string.course_field_soc
        CourseField.HUM -> R.string.course_field_hum
        CourseField.JA -> R.string.course_field_ja
    }
)

/** **コース資料用ライブラリ画面** — 通常のライブラリとは別の [CourseStore] を読む. 検索なし.
 *
 *  - 「PDF を開く」は**ライブラリ画面「概説サンプル」節の上**に置く（[onOpenLocalPdf]）.
 *  - [onOpenSettings] があれば見出し行に設定への入口を出す.
 *  - **すべての行が開ける. ロックもグレーアウトも置かない**.
 *  - 「今週の指定」は**ピン留め節**として一覧に出す（[CourseRows]）.
 *  - 分野を訂正する入口をこの画面に載せる（[CourseFieldPrompt]）.
 *  - 行の読み上げには分野と根拠を含める.
 */
@Composable
fun CourseLibraryScreen(
    onOpenCourse: (CoursePaper) -> Unit,
    /** ローカル PDF を開く. null ならボタンを出さない. */
    onOpenLocalPdf: (() -> Unit)?,
    /** 設定を開く. null なら入口を出さない. */
    onOpenSettings: (() -> Unit)?,
    /** Leaves the library on Back; null leaves Back to the activity. */
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // remember has no key, so the library and store are made once while the screen stays in
    // composition and are reused on every recomposition.
    val library = remember { AndroidCourse.library(context) }
    val store = remember { AndroidCourse.store(context) }

    val changes = store.changes
    // The row list is keyed on the current value of store.changes: a different value rebuilds the
    // rows, and recompositions with an equal value reuse the cached list.
    val rows = remember(changes) {
        // weekPaperId is given the metadata of every paper, and its result is passed with the full
        // paper list to CourseRows.pinned.
        CourseRows.pinned(library.papers, store.weekPaperId(library.papers.map { it.meta }))
    }
    // Back returns to where the library was opened from, as the other screens' Back does.
    if (onClose != null) BackHandler(onBack = onClose)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // statusBarsPadding is applied to the list itself, so the first item starts below the
        // status bar.
        LazyColumn(modifier = Modifier.statusBarsPadding().fillMaxSize()) {
            // 見出し行と設定への入口
            item(key = "title") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 24.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.library_title),
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The settings entry appears only when a callback was passed; otherwise the
                    // title fills the row through its weight.
                    if (onOpenSettings != null) {
                        TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.action_sources_settings)) }
                    }
                }
            }
            // 分野の訂正
            if (store.asksForField) {
                // The prompt item is added only while store.asksForField is true, and it sits
                // before the local-PDF block.
                item(key = "field") {
                    CourseFieldPrompt(store, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                }
            }
            // ローカル PDF
            item(key = "local") {
                // The explanatory text is always shown; only the button depends on onOpenLocalPdf
                // being non-null.
                Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
                    Text(
                        stringResource(R.string.home_open_pdf_detail),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (onOpenLocalPdf != null) {
                        OutlinedButton(onClick = onOpenLocalPdf, modifier = Modifier.padding(top = 8.dp)) {
                            Text(stringResource(R.string.home_open_pdf))
                        }
                    }
                }
                // The divider belongs to the same "local" item, so it scrolls with the PDF block
                // and marks it off from the samples.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // 概説サンプル
            item(key = "samples-header") {
                Text(
                    stringResource(R.string.course_library_samples),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 4.dp),
                )
            }
            // Keys must be unique across the whole LazyColumn, so paper ids must not repeat and
            // must not match the fixed keys "title", "field", "local" or "samples-header".
            items(rows, key = { it.paper.id }) { item ->
                CourseRow(item) { onOpenCourse(item.paper) }
            }
        }
    }
}

/**
 * Draws one paper as a clickable block of title, authors and year, and a label line, followed by a
 * divider. A screen reader gets a single description built from the same labels.
 */
@Composable
internal fun CourseRow(item: CourseRowItem, onOpen: () -> Unit) {
    val paper = item.paper
    val meta = paper.meta
    // A known courseField is shown through its localized label; otherwise the raw meta.field value
    // is used.
    val fieldLabel = meta.courseField?.let { courseFieldLabel(it) } ?: meta.field
    val pinLabel = stringResource(R.string.course_week_pick)
    // TalkBack: 今週の指定・分野・根拠を読み上げ項目に含める
    val contentDescription = listOfNotNull(
        if (item.weekPick) pinLabel else null,
        fieldLabel,
        meta.license,
    ).joinToString("・")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 24.dp, vertical = 10.dp)
            .semantics { this.contentDescription = "${meta.title}。$contentDescription" },
    ) {
        Text(meta.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        // With authors ["A", "B"] and year 2020 this gives "A, B · 2020". An empty author list
        // becomes null and is dropped, so the result is just "2020". With no authors and no year
        // the string is empty.
        val metaLine = listOfNotNull(meta.authors.joinToString(", ").ifEmpty { null }, meta.year?.toString())
            .joinToString(" · ")
        // An empty metaLine draws nothing, so no blank space is left below the title.
        if (metaLine.isNotEmpty()) {
            Text(
                metaLine,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 2.dp)) {
            if (item.weekPick) {
                // The pin icon has no description because the visible label next to it and the
                // row's description already name the weekly pick.
                Icon(
                    Icons.Outlined.PushPin,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = pinLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 4.dp),
                )
                // The separator is drawn only after the pin label, so unpinned rows start directly
                // with the field.
                Text(
                    text = " · ",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // 分野と根拠
            Text(
                text = "$fieldLabel · ${meta.license}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The divider sits outside the clickable Column, so tapping it does not open the paper.
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
}

/**
 * Lets the user pick a field from a dropdown of all CourseField entries or dismiss the prompt.
 * Both actions go straight to the given store.
 */
@Composable
fun CourseFieldPrompt(store: CourseStore, modifier: Modifier = Modifier) {
    // menuOpen is local UI state; it is true only between tapping the choose button and either
    // picking an entry or dismissing the menu.
    var menuOpen by remember { mutableStateOf(false) }
    // 分野を選び直せる控えめな行（選択メニュー付き）
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Outlined.School,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(modifier = Modifier.padding(start = 4.dp)) {
            TextButton(onClick = { menuOpen = true }) { Text(stringResource(R.string.course_field_choose)) }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // entries lists the constants in declaration order, so the menu follows the enum's
                // order.
                CourseField.entries.forEach { field ->
                    DropdownMenuItem(text = { Text(courseFieldLabel(field)) }, onClick = {
                        menuOpen = false
                        store.choose(field)
                        CourseSignals.fieldChosen(field, CourseSignals.Via.LIBRARY)
                    })
                }
            }
        }
        // The weight gives the prompt text whatever width the icon, button and close button leave,
        // wrapping to at most two lines.
        Text(
            text = stringResource(R.string.course_field_prompt),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
        )
        // Closing goes through the store; whether the prompt disappears depends on the store's
        // asksForField afterwards.
        IconButton(onClick = { store.closePrompt() }) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.course_open_close))
        }
    }
}

// 今週の指定を開くボタン

@Composable
fun CourseOpenWeekButton(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // プライマリ CTA. ラベルが 1 行に収まるよう最小幅を与える.
    Button(onClick = onOpen, modifier = modifier.widthIn(min = 200.dp)) {
        // maxLines = 1 keeps the label on one line, together with the 200 dp minimum width set on
        // the button.
        Text(stringResource(R.string.course_week_open), maxLines = 1)
    }
}
