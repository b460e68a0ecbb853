/*
 * Holds reusable composable lambdas that show the paywall's fixed icon, labels and link text from
 * resources, so callers can pass one instance as a slot on every composition. The pending-purchase
 * dismiss button is the only one with behaviour: it writes the shared
 * BillingStore.isAwaitingApproval flag, which ties this object to that store's state. The rest
 * only read resources and the Material theme.
 */
package com.bradania.zotero.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

object ComposableSingletonsPaywall {
  /**
   * The close icon has no visible text, so contentDescription gives it a label that accessibility
   * services can read.
   */
  internal val lambda_1forcloseIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.common_close))
  }

  internal val lambda_1forsignInButtonText: @Composable RowScope.() -> Unit = @Composable {
      Text(stringResource(R.string.library_sign_in))
  }

  internal val lambda_2forpendingTitle: @Composable () -> Unit = @Composable {
      Text(stringResource(R.string.purchase_pending_title))
  }

  internal val lambda_3forpendingBody: @Composable () -> Unit = @Composable {
      Text(stringResource(R.string.purchase_pending_body))
  }

  /**
   * Unlike the other entries, this lambda holds a whole button rather than just its label, so it
   * fills a slot that takes no receiver.
   */
  internal val lambda_4forpendingDismissButton: @Composable () -> Unit = @Composable {
      // Only clears the shared BillingStore.isAwaitingApproval flag; because this lambda is a
      // singleton, it reads nothing from its caller.
      TextButton(onClick = { BillingStore.isAwaitingApproval = false }) {
          Text(stringResource(R.string.common_ok))
      }
  }

  /**
   * The terms, refund and privacy labels all use bodySmall typography, so they match in size;
   * changing one style without the others makes them differ.
   */
  internal val lambda_5fortermsLinkText: @Composable RowScope.() -> Unit = @Composable {
      Text(stringResource(R.string.settings_link_terms), style = MaterialTheme.typography.bodySmall)
  }

  internal val lambda_6forrefundLinkText: @Composable RowScope.() -> Unit = @Composable {
      Text(stringResource(R.string.settings_link_refund), style = MaterialTheme.typography.bodySmall)
  }

  internal val lambda_1forprivacyLinkText: @Composable RowScope.() -> Unit = @Composable {
      Text(stringResource(R.string.settings_link_privacy), style = MaterialTheme.typography.bodySmall)
  }
}
