/*
 * Holds four fixed RowScope composable lambdas, each rendering one Text for row-scoped slots such
 * as button content. Two read string resources and two show literal text.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A struct to hold the lambdas for the "TrialTryCardProbe" composable singleton.
 */
object `ComposableSingletons$TrialTryCardProbeKt` {
  internal val `lambda$1060219993`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.purchase_title))
  }

  internal val `lambda$_1082216368`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = com.bradania.zotero.R.string.common_close))
  }

  /**
   * Literal text, not a string resource, so it appears unchanged in every locale.
   */
  internal val `lambda$1755310448`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "BANNER → PAYWALL")
  }

  internal val `lambda$_260988337`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "CLOSE")
  }
}
