/*
 * Holds one reusable composable that shows the computer-pay link label, for slots with a RowScope
 * receiver such as button content.
 */
package com.bradania.zotero.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

object ComposableSingletonsComputerPaymentRow {
  internal val lambda_1forcomputerPayLink: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.paywall_computer_pay_link))
  }
}
