/*
 * Keeps ready-made composable lambdas as fields of one object, so the consent dialog's icon, title
 * and button slots get the same content on every composition without building new lambdas. Each
 * lambda reads its string resource when composed, so the text follows the current locale.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.bradania.zotero.R

object `ComposableSingletons$OwnKeyConsentDialogKt` {
		/**
		 * The null contentDescription marks the icon as decorative, and the error tint sets it
		 * apart as a warning.
		 */
		internal val warningAmberIcon: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.Outlined.WarningAmber,
				contentDescription = null,
				tint = MaterialTheme.colorScheme.error
			)
		}
		
		internal val aiOwnKeyConsentTitleText: @Composable () -> Unit = {
			Text(stringResource(R.string.ai_own_key_consent_title))
		}
		
		/**
		 * The RowScope receiver lets this label be passed straight into a Material 3 button's
		 * content slot.
		 */
		internal val aiOwnKeyConsentAgreeLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.ai_own_key_consent_agree), fontWeight = FontWeight.SemiBold)
		}
		
		internal val settingsCancelLabel: @Composable RowScope.() -> Unit = {
			Text(stringResource(R.string.settings_cancel))
		}
}
