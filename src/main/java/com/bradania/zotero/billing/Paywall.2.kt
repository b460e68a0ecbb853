package com.bradania.zotero.billing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.observability.Analytics

private val NO_CHARGE_GREEN = Color(0xFF3E8E4E)

@Composable
fun PaywallOverlay(onSignIn: ((Analytics.SignInOrigin) -> Unit)? = null) {
    // Without a context from Paywall the overlay renders nothing and shows no dialog.
    val context = Paywall.context ?: return
    // While a purchase is in flight the dialog cannot be dismissed.
    val busy = BillingStore.busy != null
    // The dismiss lambda is remembered per busy value, so it always sees the current flag. It
    // handles back presses, while outside taps are blocked by dismissOnClickOutside.
    Dialog(
        onDismissRequest = remember(busy) {
            {
                if (!busy) Paywall.dismiss()
            }
        },
        properties = DialogProperties(dismissOnClickOutside = !busy, usePlatformDefaultWidth = false),
    ) {
        // Platform default width is off, so this 560dp cap and the 16dp padding set the sheet
        // width.
        Surface(
            modifier = Modifier.padding(16.dp).widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 2.dp,
        ) {
            PaywallSheet(context, onSignIn)
        }
    }
}

// Walks the ContextWrapper chain until an Activity is found.
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
