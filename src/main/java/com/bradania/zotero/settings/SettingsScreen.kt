/*
 * Shows settings on two levels driven by one MutableState: null means the list of categories, and
 * a value means that category's sections. The back arrow and the system back share one action.
 * From a category it returns to the list, and from the list it closes the screen. A tap on a row
 * sets the state, and CategorySections picks the sections with a when over the category. A section
 * can move to another category through the same state, as the translation page does for the AI
 * page. The category list, the guide pages and the FAQ all filter what they show by whether the
 * own-key choice is offered.
 */
package com.bradania.zotero.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bradania.zotero.BuildConfig
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.billing.PurchaseSection
import com.bradania.zotero.course.CourseCreditsSection
import com.bradania.zotero.course.CourseSettingsSection
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.handoff.StudentHandoffSettingsSection
import com.bradania.zotero.help.AndroidFaq
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.help.DesktopLinkPage
import com.bradania.zotero.help.Guide
import com.bradania.zotero.help.GuideChapters
import com.bradania.zotero.help.GuideLinks
import com.bradania.zotero.help.HelpSection
import com.bradania.zotero.library.LibraryAction
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.ui.SupportLinks
import com.bradania.zotero.ui.appLocale
import com.bradania.zotero.zotero.AccountSession
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Settings: the list of [SettingsCategory] entries, or, once one is chosen in [settingsCategory],
 * that category's sections. Back returns from a category to the list, and from the list calls
 * [onClose]. [client] is the active account's client (its user id scopes file sync);
 * [session] and [onLibraryAction] serve the account section.
 */
@Composable
internal fun SettingsScreen(
    settingsCategory: MutableState<SettingsCategory?>,
    client: ZoteroClient,
    session: AccountSession?,
    onLibraryAction: ((LibraryAction) -> Unit)?,
    onClose: () -> Unit,
) {
    // Reading the state's value here makes the whole screen recompose whenever a row, a section or
    // back changes the category.
    val category = settingsCategory.value
    // The lambda captures this composition's category, so it is rebuilt on each recomposition and
    // always acts on the category now shown. From a category it clears the state, and from the
    // list it closes the screen.
    val back = { if (category != null) settingsCategory.value = null else onClose() }
    // While the screen is composed, this takes the system back gesture, so it behaves exactly like
    // the arrow instead of leaving the screen from inside a category.
    BackHandler(onBack = back)
    Surface(modifier = Modifier.fillMaxSize()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                IconButton(onClick = back, content = SettingsScreenSingletons.backIcon)
                // Inside a category the title is that category's label, looked up through
                // editionStringResource like the list rows. On the list it is the plain settings
                // title.
                Text(
                    category?.let { editionStringResource(it.label) } ?: stringResource(R.string.settings_title),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // The list and each category open at their top, not at the scroll of the page before.
                    .verticalScroll(key(category) { rememberScrollState() })
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            ) {
                // A null category means the list of categories is shown. Any other value means
                // that category's sections are shown.
                if (category == null) {
                    // The AI page is listed only where the own-key choice is offered.
                    OwnKey.live?.revision
                    // shown receives true only when a live own-key object exists and offers the
                    // choice. A null object counts as not offered, so the AI entry is then left
                    // out of the list.
                    SettingsCategory.shown(OwnKey.live?.isOffered == true).forEach { entry ->
                        CategoryRow(entry) { settingsCategory.value = entry }
                    }
                } else {
                    // The callback lets a section jump straight to another category. Back from
                    // there still returns to the list, not to the category the jump came from.
                    CategorySections(category, client, session, onLibraryAction) { settingsCategory.value = it }
                }
            }
        }
    }
}

/** One entry of the category list: its icon and label; a tap opens it. */
@Composable
private fun CategoryRow(category: SettingsCategory, onOpen: () -> Unit) {
    // clickable comes before padding, so the padded strip counts as part of the tap target, not
    // just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon carries no content description because the label next to it already names the
        // row.
        Icon(category.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(
            editionStringResource(category.label),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** The sections one category shows, divided from each other. [onOpen] moves to another category. */
@Composable
private fun CategorySections(
    category: SettingsCategory,
    client: ZoteroClient,
    session: AccountSession?,
    onLibraryAction: ((LibraryAction) -> Unit)?,
    onOpen: (SettingsCategory) -> Unit,
) {
    // Built once per call and invoked between groups. Sections called back to back without it,
    // such as shortcuts and course settings, read as one group.
    val divider = @Composable { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
    when (category) {
        SettingsCategory.GENERAL -> {
            AccountSection(client, session, onLibraryAction)
            divider()
            GeneralPrefRows()
            divider()
            TransferNotificationSettingsSection()
            divider()
            ShortcutsSection()
            CourseSettingsSection()
            divider()
            UsageDataRow()
        }
        SettingsCategory.READER -> {
            PageColorRow()
            divider()
            ReaderPrefRows()
            divider()
            CitationKeyFormSection()
            CitationStyleSection()
            HandwritingSearchSection()
            divider()
            AnnotationPrefRows()
        }
        // The AI link inside translation sets the category to AI through onOpen. From AI, back
        // then goes to the list, not to translation.
        SettingsCategory.TRANSLATION -> TranslationSection(onOpenAISettings = { onOpen(SettingsCategory.AI) })
        SettingsCategory.AI -> AISettings()
        SettingsCategory.SYNC -> {
            // Both file-sync sections receive the active client's user id, so WebDAV and
            // linked-folder settings are those of the account shown.
            WebDavSettingsSection(client.userId)
            LinkedFilesSettingsSection(client.userId)
            NotesFolderSettingsSection()
        }
        SettingsCategory.PURCHASE -> {
            PurchaseSection()
            TrialReminderSettingsSection()
        }
        SettingsCategory.DATA -> {
            PaperRenameSettingsSection()
            divider()
            WatchedFolderSection()
            divider()
            DataPrefRows(onLibraryAction)
            divider()
            StudentHandoffSettingsSection()
        }
        SettingsCategory.GUIDE -> {
            GuidePages()
            divider()
            HelpSection()
        }
        SettingsCategory.FAQ -> FaqList()
        SettingsCategory.TROUBLESHOOTING -> TroubleshootingSection(client)
        SettingsCategory.DESKTOP -> DesktopLinkPage(DesktopLink.Placement.SETTINGS)
        SettingsCategory.ABOUT -> {
            // The version is shown as a label over BuildConfig.VERSION_NAME, the name the build
            // was given.
            Text(stringResource(R.string.settings_version), style = MaterialTheme.typography.bodyLarge)
            Text(BuildConfig.VERSION_NAME, style = MaterialTheme.typography.bodySmall)
            OpenSourceLicensesRow()
            LinkRow(stringResource(R.string.settings_link_support), SupportLinks.SUPPORT_URL)
            // The contact row opens a mailto: URI built from the support address, so the link
            // handler starts a mail app rather than a browser.
            LinkRow(stringResource(R.string.settings_link_contact), "mailto:${SupportLinks.CONTACT_EMAIL}")
            CourseCreditsSection()
        }
    }
}

/** The guide's sections, each page a row that opens it online in the app's language. */
@Composable
private fun GuidePages() {
    // The URI handler and the locale are read here during composition because the click lambda
    // below runs outside composition and cannot read them.
    val uriHandler = LocalUriHandler.current
    val locale = appLocale()
    // The same own-key test as the category list decides which guide sections are offered, so
    // guide pages about the own-key choice appear only where the AI page does.
    GuideChapters.sections(Guide.Offered(ownKey = OwnKey.live?.isOffered == true)).forEach { section ->
        Text(
            stringResource(section.title),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        section.pages.forEach { page ->
            Text(
                stringResource(page.title),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { GuideLinks.open(uriHandler, page.slug, null, locale) }
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** The FAQ: each group's title over its questions and answers. */
@Composable
private fun FaqList() {
    // Groups are filtered by the same own-key test as the list and the guide.
    AndroidFaq.groupsShown(ownKeyOffered = OwnKey.live?.isOffered == true).forEach { group ->
        Text(
            stringResource(group.title),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        group.items.forEach { item ->
            Text(stringResource(item.title), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyLarge)
            // Answers go through editionStringResource while question titles use plain
            // stringResource, so only the body text follows the edition lookup.
            Text(
                editionStringResource(item.body),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
