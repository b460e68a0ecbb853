/*
 * Holds shared composable lambdas for the own-key setup rows in one object, each created once and
 * reused across recompositions. Labels with a RowScope receiver fit button content slots, while
 * the plain lambdas fill icon or text slots elsewhere. Each one resolves its string resource at
 * composition time, so locale changes show up on the next recomposition.
 */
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

object `ComposableSingletons$OwnKeySetupRowsKt` {
		/**
		 * The error colour sets this stop label apart from the semibold use label below it, which
		 * marks the primary choice.
		 */
		internal val aiOwnKeyStopLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_stop), color = MaterialTheme.colorScheme.error)
		}
		
		internal val aiOwnKeyUseLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_use), fontWeight = FontWeight.SemiBold)
		}
		
		internal val settingsTranslationTurnOnLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.settings_translation_turn_on))
		}
		
		/**
		 * Unlike arrowDropDownIcon, this arrow carries the model string as its description, so
		 * accessibility services announce it.
		 */
		internal val aiOwnKeyModelIcon: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.Outlined.ArrowDropDown,
				contentDescription = stringResource(R.string.ai_own_key_model)
			)
		}
		
		internal val aiOwnKeyFetchModelsText: @Composable () -> Unit = {
			Text(stringResource(R.string.ai_own_key_fetch_models))
		}
		
		internal val aiOwnKeyTurnOnLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_turn_on))
		}
		
		internal val aiOwnAuthStopLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_auth_stop))
		}
		
		internal val aiEasyUseLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_easy_use))
		}
		
		/** The model field's menu arrow, with no description of its own. */
		internal val arrowDropDownIcon: @Composable () -> Unit = {
			Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
		}
		
		/**
		 * This shares the plain-text shape of aiOwnKeyFetchModelsText but reads a different string
		 * resource.
		 */
		internal val aiOwnKeyListModelsText: @Composable () -> Unit = {
			Text(stringResource(R.string.ai_own_key_list_models))
		}
}
