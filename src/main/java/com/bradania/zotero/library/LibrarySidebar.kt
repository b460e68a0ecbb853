/*
 * Builds the library navigation drawer and two collection dialogs on top of a shared LibraryModel,
 * which is read for counts and selection and written to when a row is tapped. LibrarySidebar
 * stacks, from top to bottom, the reading-status filters, the smart views, a scope section when
 * groups exist, the collection tree and up to forty tags, then a footer with account and settings
 * entries. Each row is a SidebarRow or TagRow. Its highlight is recomputed from the model on every
 * recomposition, so a tap only changes the model and the highlight follows. Navigation taps then
 * call onEntryPicked. Folder rows in the sidebar and in AddToCollectionDialog share the (folder,
 * depth) pairs from folderTree.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.zotero.AccountStore
import kotlin.math.abs

/** Ordre des vues intelligentes dans la barre latérale. */
private val SMART_VIEW_ORDER: List<LibraryView> = listOf(
    LibraryView.ALL, LibraryView.RECENT_ADDED, LibraryView.RECENT_READ, LibraryView.UNREAD,
    LibraryView.IN_PROGRESS, LibraryView.STARRED, LibraryView.UNSORTED, LibraryView.DUPLICATES,
    LibraryView.TRASH,
)

/**
 * Renders the whole sidebar from model state. onOpenSettings also acts as a switch: when it is
 * null, the footer and the account card inside it are not drawn at all. onOpenAccount only changes
 * where the account card leads.
 */
@Composable
fun LibrarySidebar(
    model: LibraryModel,
    onOpenSettings: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** Ouvre la page « Compte ». Repli → page Réglages entière. */
    onOpenAccount: (() -> Unit)? = null,
    /** Appelé après une navigation depuis le tiroir (fermeture du tiroir). */
    onEntryPicked: () -> Unit = {},
) {
    // Whether the create-collection dialog is open. It is held with remember, so it returns to
    // closed when the sidebar leaves composition and is not restored after the activity is
    // recreated.
    var showCreate by remember { mutableStateOf(false) }

    if (showCreate) {
        // The dialog closes after createCollection is called or on dismissal.
        // CreateCollectionDialog then leaves composition, so the typed name is discarded and the
        // next opening starts empty.
        CreateCollectionDialog(
            onCreate = { name ->
                model.organize.createCollection(name)
                showCreate = false
            },
            onDismiss = { showCreate = false },
        )
    }

    // Fond = colorScheme.background.
    Column(modifier.fillMaxHeight().background(MaterialTheme.colorScheme.background)) {
        // Fixed title above the list, so it stays in place while the rows scroll.
        Text(
            text = stringResource(R.string.library_title),
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp),
            style = MaterialTheme.typography.headlineSmall,
        )

        // weight(1f) gives the list all the height left under the title. The footer stays pinned
        // to the bottom of the Column, and a long list scrolls instead of pushing the footer off
        // screen.
        LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            item(content = `ComposableSingletons$LibrarySidebarKt`.libraryRangeFilterItem)
            // The reading-status filters, with their counts; one is chosen at a time.
            items(ReadingStatusFilter.entries.size) { i ->
                val filter = ReadingStatusFilter.entries[i]
                // Status rows pass a null icon, but SidebarRow still reserves its icon column, so
                // these labels line up with the icon rows below. A row is highlighted by equality
                // with model.statusFilter, so at most one status row is highlighted at a time.
                SidebarRow(
                    icon = null,
                    label = stringResource(filter.label),
                    count = model.statusCount(filter),
                    selected = model.statusFilter == filter,
                    onClick = { model.statusFilter = filter; onEntryPicked() },
                )
            }
            item(content = `ComposableSingletons$LibrarySidebarKt`.librarySectionSmartViewsItem)
            // Rows follow SMART_VIEW_ORDER by index, not the declaration order of LibraryView.
            items(SMART_VIEW_ORDER.size) { i ->
                val view = SMART_VIEW_ORDER[i]
                // A view is highlighted only while no folder is selected. After a collection is
                // picked, ALL loses its highlight even if model.view still equals ALL.
                SidebarRow(
                    icon = sidebarIcon(view),
                    label = stringResource(view.label),
                    count = model.countFor(view),
                    selected = model.selectedFolder == null && model.view == view,
                    // « Corbeille » en teinte neutre, les autres vues en primary.
                    iconTint = if (view == LibraryView.TRASH) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    onClick = { model.selectView(view); onEntryPicked() },
                )
            }

            // Portée : bibliothèque personnelle ou un groupe. Masquée s'il n'y a aucun groupe.
            if (model.groups.isNotEmpty()) {
                item(content = `ComposableSingletons$LibrarySidebarKt`.libraryScopeTitleItem)
                item {
                    // The personal library row is selected when scopeGroup is null, and tapping it
                    // passes null to selectScope.
                    SidebarRow(
                        icon = Icons.Outlined.Person,
                        label = stringResource(R.string.library_scope_personal),
                        count = null,
                        selected = model.scopeGroup == null,
                        onClick = { model.selectScope(null); onEntryPicked() },
                    )
                }
                items(model.groups.size) { i ->
                    val g = model.groups[i]
                    // Groups are matched by id rather than by object equality. A rebuilt group
                    // instance in model.groups therefore still shows as selected when its id
                    // equals that of scopeGroup.
                    SidebarRow(
                        icon = Icons.Outlined.Groups,
                        label = g.name,
                        count = null,
                        selected = model.scopeGroup?.id == g.id,
                        onClick = { model.selectScope(g); onEntryPicked() },
                    )
                }
            }

            item(content = `ComposableSingletons$LibrarySidebarKt`.libraryCollectionsTitleItem)
            item {
                // This row opens the dialog instead of navigating. It is never shown as selected
                // and does not call onEntryPicked, so the host is not told to close the drawer
                // while the name is typed.
                SidebarRow(
                    icon = Icons.Outlined.CreateNewFolder,
                    label = stringResource(R.string.library_collection_create),
                    count = null,
                    selected = false,
                    onClick = { showCreate = true },
                )
            }
            // The tree is skipped when there are no folders, but the collections title and the
            // create row above are still drawn, so a first collection can always be made.
            if (model.folders.isNotEmpty()) {
                // folderTree turns the flat folder list into (folder, depth) pairs in display
                // order. It is recomputed whenever this list content is rebuilt.
                val tree = folderTree(model.folders)
                items(tree.size) { i ->
                    val (folder, depth) = tree[i]
                    // Indentation grows by 14dp per level on top of the base 8dp in SidebarRow. A
                    // folder at depth 2 starts at 8 + 28 = 36dp.
                    SidebarRow(
                        icon = Icons.Outlined.Folder,
                        label = folder.name,
                        count = model.folderCount(folder.id),
                        selected = model.selectedFolder?.id == folder.id,
                        startPadding = (depth * 14).dp,
                        onClick = { model.selectFolder(folder); onEntryPicked() },
                    )
                }
            }

            // Tags de la bibliothèque (40 premiers), avec compteur. Cliquer un tag bascule le filtre.
            val tags = model.tagCounts.take(40)
            // take(40) keeps the first forty entries in the order of tagCounts, so tags past that
            // cap cannot be toggled from here. With no tags, the title, the rows and the clear
            // item are all skipped.
            if (tags.isNotEmpty()) {
                item(content = `ComposableSingletons$LibrarySidebarKt`.libraryTagsTitleItem)
                items(tags.size) { i ->
                    val (tag, count) = tags[i]
                    // Each tap assigns a new set to selectedTags rather than changing it in place,
                    // so the model's setter runs every time. Analytics fire only when a tag goes
                    // from off to on: tapping an active tag removes it and records nothing. Unlike
                    // the navigation rows, this row does not call onEntryPicked.
                    TagRow(
                        tag = tag,
                        count = count,
                        selected = tag in model.selectedTags,
                        onClick = {
                            val wasOn = tag in model.selectedTags
                            model.selectedTags = if (wasOn) model.selectedTags - tag else model.selectedTags + tag
                            // Signale l'activation d'un filtre par tag.
                            if (!wasOn) Analytics.featureUsed(
                                Analytics.Feature.TAG_FILTER, surface = Analytics.Surface.LIBRARY,
                            )
                        },
                    )
                }
                // Bouton de remise à zéro visible dès qu'au moins un tag est actif.
                if (model.selectedTags.isNotEmpty()) {
                    // Clearing assigns an empty set in one step, with no analytics call. The item
                    // sits inside the tags branch, so it needs both a listed tag and an active
                    // one.
                    item {
                        Text(
                            text = stringResource(R.string.library_tags_clear),
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { model.selectedTags = emptySet() }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }

        // Pied de barre : carte Compte (si l'édition le permet) puis accès aux Réglages.
        onOpenSettings?.let { openSettings ->
            HorizontalDivider()
            // The active account is read while the footer composes. When it is null, the card
            // shows the signed-out text instead of a display name.
            val account = AccountStore.active
            // Carte de l'avatar. Tap → page « Compte » ; repli → Réglages entiers.
            // Masquée quand l'édition n'a pas de compte de bibliothèque (hasLibraryAccount).
            if (BradaniaEdition.current.hasLibraryAccount) Surface(
                onClick = onOpenAccount ?: openSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.AccountCircle, contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(
                            stringResource(R.string.settings_account),
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // maxLines = 1 keeps a long display name from making the card taller.
                        Text(
                            account?.displayName ?: stringResource(R.string.account_status_signed_out),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Unlike the account card, the settings entry does not depend on the edition. It calls
            // openSettings directly whenever the footer is drawn.
            HintAnchor(HintId.NOTES_FOLDER) {
                Surface(
                    onClick = openSettings,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f),
                    content = `ComposableSingletons$LibrarySidebarKt`.settingsEntryRow,
                )
            }
        }
    }
}

/** Dialog « Nouvelle collection » : saisie du nom, transmis à onCreate. */
@Composable
private fun CreateCollectionDialog(
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed name. It lives only while the dialog is composed, so every opening starts from an
    // empty field.
    var name by remember { mutableStateOf("") }
    // Confirm is enabled only for a non-blank name, but onCreate receives the text exactly as
    // typed. For example, "  Thesis " is passed with its spaces. Tapping outside the dialog and
    // tapping Cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = `ComposableSingletons$LibrarySidebarKt`.libraryCollectionCreateTitleText,
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = `ComposableSingletons$LibrarySidebarKt`.libraryCollectionNameLabelText,
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = { onCreate(name) },
                enabled = name.isNotBlank(),
                content = `ComposableSingletons$LibrarySidebarKt`.libraryCollectionCreateConfirmLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$LibrarySidebarKt`.actionCancelLabel)
        },
    )
}

/** Sélecteur de collection pour « Ajouter à la collection » (menu d'un article). */
@Composable
fun AddToCollectionDialog(
    model: LibraryModel,
    onPick: (com.bradania.zotero.zotero.ZoteroClient.RemoteFolder) -> Unit,
    onDismiss: () -> Unit,
) {
    // Built from model.folders with the same folderTree as the sidebar, so the nesting and
    // indentation match the collection section.
    val tree = folderTree(model.folders)
    // Picking a row only calls onPick, and there is no confirm action. The dialog stays visible
    // until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = `ComposableSingletons$LibrarySidebarKt`.libraryCollectionAddTitleText,
        text = {
            if (tree.isEmpty()) {
                // With no collections, a single message replaces the list.
                Text(
                    stringResource(R.string.library_collection_none),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                LazyColumn {
                    items(tree.size) { i ->
                        val (folder, depth) = tree[i]
                        // Rows here are never highlighted. Counts and the 14dp-per-level
                        // indentation match the sidebar's collection rows.
                        SidebarRow(
                            icon = Icons.Outlined.Folder,
                            label = folder.name,
                            count = model.folderCount(folder.id),
                            selected = false,
                            startPadding = (depth * 14).dp,
                            onClick = { onPick(folder) },
                        )
                    }
                }
            }
        },
        confirmButton = `ComposableSingletons$LibrarySidebarKt`.emptyContent,
        dismissButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$LibrarySidebarKt`.actionCancelLabel)
        },
    )
}

/**
 * Picks the icon for each smart view. The when has no else branch, so a new LibraryView entry must
 * be given an icon here before the code builds.
 */
private fun sidebarIcon(view: LibraryView): ImageVector = when (view) {
    LibraryView.ALL -> Icons.Outlined.LibraryBooks
    LibraryView.RECENT_ADDED -> Icons.Outlined.NewReleases
    LibraryView.RECENT_READ -> Icons.Outlined.Schedule
    LibraryView.UNREAD -> Icons.Outlined.MarkEmailUnread
    LibraryView.IN_PROGRESS -> Icons.AutoMirrored.Outlined.MenuBook
    LibraryView.STARRED -> Icons.Filled.Star
    LibraryView.UNSORTED -> Icons.Outlined.Inbox
    LibraryView.DUPLICATES -> Icons.Outlined.FileCopy
    LibraryView.TRASH -> Icons.Outlined.Delete
}

@Composable
internal fun SectionHeader(text: String) {
    // Muted labelLarge caption with 18dp above and 4dp below, which opens a gap between groups of
    // rows.
    Text(
        text = text,
        modifier = Modifier.padding(start = 12.dp, top = 18.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Entrée de la barre latérale : icône facultative, libellé et compteur optionnel. Fond primary
 * quand l'entrée est sélectionnée.
 */
@Composable
private fun SidebarRow(
    icon: ImageVector?,
    label: String,
    count: Int?,
    selected: Boolean,
    iconTint: Color = MaterialTheme.colorScheme.primary,
    startPadding: Dp = 0.dp,
    onClick: () -> Unit,
) {
    // Remplissage pleine pilule quand sélectionné : primary + onPrimary. Au repos : fond transparent.
    val bg = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    // The text color follows the same switch as the background: onPrimary on the filled pill,
    // onSurface on the transparent one.
    val fg = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp),
        shape = RoundedCornerShape(16.dp),
        color = bg,
    ) {
        // startPadding is added to the fixed 8dp, so rows with zero depth share one left edge.
        Row(
            modifier = Modifier.padding(start = 8.dp + startPadding, top = 8.dp, end = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Colonne d'icône de 26dp (icône 20dp). Au repos l'icône porte la teinte
            // d'entrée ; sélectionnée, elle prend la couleur du texte.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                // When icon is null, the Box stays empty but keeps its 26dp width, which preserves
                // label alignment across sections.
                if (icon != null) Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onPrimary else iconTint,
                )
            }
            // weight(1f) gives the label all remaining width, which pushes the count to the right
            // edge. maxLines = 1 keeps long names on a single line.
            Text(
                text = label,
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                color = fg,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null count hides the number, as in the scope and create rows. A count of zero is
            // still drawn as "0".
            if (count != null) {
                // On a selected row the count uses fg so it stays readable on primary; otherwise
                // it is muted.
                Text(
                    text = count.toString(),
                    color = if (selected) fg else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** Ligne de tag : pastille couleur (déterministe sur le hash du nom),
 *  le nom et le compteur d'articles portant ce tag. */
@Composable
private fun TagRow(
    tag: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The pill colors and padding match SidebarRow so tag rows line up with the rest. Tag rows
    // have no indentation and always show a count.
    val bg = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val fg = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp),
        shape = RoundedCornerShape(16.dp),
        color = bg,
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                // A 10dp dot made fully round by 50% corners. Its color comes from tagColor and
                // does not change with selection.
                Box(
                    Modifier.size(10.dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(tagColor(tag)),
                )
            }
            Text(
                text = tag,
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                color = fg,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = count.toString(),
                color = if (selected) fg else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Palette stable — la teinte d'un tag est un pur dérivé de son nom, sans rien persister.
 *  Un même tag a toujours la même couleur quel que soit l'appareil. */
private val TAG_PALETTE: List<Color> = listOf(
    Color(0xFFE0533D), // rouge
    Color(0xFFE8883B), // orange
    Color(0xFFE3B33A), // jaune
    Color(0xFF6DA544), // vert
    Color(0xFF3E9E8C), // sarcelle
    Color(0xFF3E7DC0), // bleu
    Color(0xFF5F63C4), // indigo
    Color(0xFF8E55B8), // violet
    Color(0xFFC45585), // rose
    Color(0xFF8A8A85), // gris
)

/**
 * Maps a tag to a palette slot from the hash of its lowercased name, so "ML" and "ml" get the same
 * color. The remainder is taken before abs, so the value stays within -9..9 and abs cannot
 * overflow. For example, "a" hashes to 97, and 97 % 10 = 7 gives slot 7; a hash of -13 gives -3,
 * then slot 3. String.hashCode follows a fixed formula, so a name maps to the same slot on any
 * device.
 */
private fun tagColor(tag: String): Color =
    TAG_PALETTE[abs(tag.lowercase().hashCode() % TAG_PALETTE.size)]
