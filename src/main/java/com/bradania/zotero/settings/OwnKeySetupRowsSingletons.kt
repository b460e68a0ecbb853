package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.bradania.zotero.R

/**
 * Strings are read by stringResource when each lambda runs in composition, not when the object is
 * created, so configuration changes still apply.
 */
object `ComposableSingletons$OwnKeySetupRowsKt` {
		internal val `lambda$449182678`: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_stop), color = MaterialTheme.colorScheme.error)
		}
		
		internal val `lambda$2125123058`: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_use), fontWeight = FontWeight.SemiBold)
		}
		
		internal val `lambda$-1751472540`: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.settings_translation_turn_on))
		}
		
		/**
		 * This icon has a contentDescription, so screen readers announce it with the model label.
		 */
		internal val `lambda$-1232822473`: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.Outlined.ArrowDropDown,
				contentDescription = stringResource(R.string.ai_own_key_model)
			)
		}
		
		internal val `lambda$-5679167`: @Composable () -> Unit = {
			Text(stringResource(R.string.ai_own_key_fetch_models))
		}
		
		internal val `lambda$1560113947`: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_turn_on))
		}
		
		internal val `lambda$-907718345`: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_auth_stop))
		}
		
		internal val `lambda$356205671`: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_easy_use))
		}
		
		/** The model field's menu arrow, with no description of its own. */
		internal val `lambda$-1484729005`: @Composable () -> Unit = {
			Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
		}
		
		internal val `lambda$743360132`: @Composable () -> Unit = {
			Text(stringResource(R.string.ai_own_key_list_models))
		}
}
