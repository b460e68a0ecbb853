/*
 * Holds fixed pieces of the library sidebar's Compose UI as stored lambdas: section headers, text
 * labels, a settings row with an icon and a title, and an empty slot. Each value is created once,
 * when the object is first accessed, so a caller passing one as a slot argument hands over the
 * same lambda instance every time. The lambdas take no parameters and read only string resources
 * and the Material theme, so one instance can serve every call site. The receiver type decides
 * where each fits: LazyItemScope for lazy list items, RowScope for row-based content such as
 * buttons, and none for plain slots.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R

object `ComposableSingletons$LibrarySidebarKt` {
  /**
   * The string is resolved at composition time, so the header follows the current configuration's
   * locale.
   */
  internal val librarySectionSmartViewsItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_section_smart_views)) }

  /**
   * The outer padding is 12dp horizontal and 10dp vertical, and the icon and text are centered
   * vertically against each other.
   */
  internal val settingsTitleRow: @Composable (() -> Unit) =
      {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // A null contentDescription marks the icon as decorative, so screen readers rely on the
          // title text next to it.
          Icon(
              Icons.Outlined.Settings,
              contentDescription = null,
              tint = MaterialTheme.colorScheme.primary,
          )
          // This 12dp start padding is the only gap between the icon and the title.
          Text(
              stringResource(R.string.settings_title),
              modifier = Modifier.padding(start = 12.dp),
              fontWeight = FontWeight.Medium,
              style = MaterialTheme.typography.bodyLarge,
          )
        }
      }

  internal val librarySectionCollectionsItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_section_collections)) }

  /**
   * The RowScope receiver lets this be passed directly as Material3 Button or TextButton content.
   */
  internal val libraryCollectionCreateActionLabel: @Composable (RowScope.() -> Unit) =
      { Text(stringResource(R.string.library_collection_create_action)) }

  internal val libraryCollectionAddTitleText: @Composable (() -> Unit) =
      { Text(stringResource(R.string.library_collection_add_title)) }

  internal val libraryCollectionCreateText: @Composable (() -> Unit) =
      { Text(stringResource(R.string.library_collection_create)) }

  internal val settingsCancelLabel: @Composable (RowScope.() -> Unit) =
      { Text(stringResource(R.string.settings_cancel)) }

  /**
   * This renders the same settings_cancel string as settingsCancelLabel but is a separate lambda
   * instance.
   */
  internal val spareSettingsCancelLabel: @Composable (RowScope.() -> Unit) =
      { Text(stringResource(R.string.settings_cancel)) }

  internal val libraryCollectionNameHintText: @Composable (() -> Unit) =
      { Text(stringResource(R.string.library_collection_name_hint)) }

  /**
   * Draws nothing and gives a slot that requires a composable a no-op value.
   */
  internal val emptyContent: @Composable (() -> Unit) =
      {}

  internal val librarySectionLibrariesItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_section_libraries)) }

  internal val librarySectionTagsItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_section_tags)) }

  internal val libraryRangeFilterItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_range_filter)) }

  internal val libraryScopeTitleItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_scope_title)) }

  internal val libraryCollectionsTitleItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_collections_title)) }

  internal val libraryTagsTitleItem: @Composable (LazyItemScope.() -> Unit) =
      { SectionHeader(stringResource(R.string.library_tags_title)) }

  /**
   * Uses the same icon and title layout as settingsTitleRow but with 14dp by 11dp padding, so the
   * two rows differ only in spacing.
   */
  internal val settingsEntryRow: @Composable (() -> Unit) =
      {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(Icons.Outlined.Settings, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
          Text(
              stringResource(R.string.settings_title),
              modifier = Modifier.padding(start = 12.dp),
              fontWeight = FontWeight.Medium,
              style = MaterialTheme.typography.bodyLarge,
          )
        }
      }

  internal val libraryCollectionCreateTitleText: @Composable (() -> Unit) =
      { Text(stringResource(R.string.library_collection_create_title)) }

  internal val libraryCollectionNameLabelText: @Composable (() -> Unit) =
      { Text(stringResource(R.string.library_collection_name_label)) }

  internal val libraryCollectionCreateConfirmLabel: @Composable (RowScope.() -> Unit) =
      { Text(stringResource(R.string.library_collection_create_confirm)) }

  /**
   * Uses the shared action_cancel string, unlike the settings cancel labels, which use
   * settings_cancel.
   */
  internal val actionCancelLabel: @Composable (RowScope.() -> Unit) =
      { Text(stringResource(R.string.action_cancel)) }
}
