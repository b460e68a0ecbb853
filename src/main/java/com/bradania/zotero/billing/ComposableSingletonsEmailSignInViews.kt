/*
 * Holds stateless composable lambdas that show the email sign-in and account-deletion labels from
 * string resources, so callers can pass the same instance as a slot on every composition. Lambdas
 * with a RowScope receiver fit row-based slots such as button content. The receiverless ones fit
 * plain slots such as a text field label or a dialog title and body. None of them read or change
 * any state.
 */
package com.bradania.zotero.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

object ComposableSingletonsEmailSignInViews {
  internal val lambda_1forcodeFieldLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.email_sign_in_code_field))
  }

  internal val lambda_2forcodeResendLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.email_sign_in_code_resend))
  }

  internal val lambda_3forchangeEmailLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.email_sign_in_code_change_email))
  }

  internal val lambda_4forsignOutLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_sign_out))
  }

  internal val lambda_5fordeleteAccountLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.purchase_settings_email_account_delete))
  }

  internal val lambda_6fordeleteAccountTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.purchase_settings_email_account_delete_title))
  }

  internal val lambda_7fordeleteAccountBody: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.purchase_settings_email_account_delete_body))
  }

  internal val lambda_8fordeleteAccountConfirm: @Composable RowScope.() -> Unit = @Composable {
    // Only this label sets a colour: it uses the theme's error colour, and the other labels keep
    // the default text colour.
    Text(stringResource(R.string.purchase_settings_email_account_delete_confirm), color = MaterialTheme.colorScheme.error)
  }

  /**
   * This lambda and lambda_1foremailCancelText show the same settings_cancel string, but they are
   * separate objects, so changing one's text or style leaves the other unchanged.
   */
  internal val lambda_9fordeleteCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_cancel))
  }

  internal val lambda_1foremailCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.settings_cancel))
  }

  internal val lambda_1foremailFieldLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.email_sign_in_email_field))
  }
}
