/*
 * Renders a paywall card for buying on a computer, and only when this install qualifies. It works
 * out the region signal and installer once, then asks ComputerPayment.offered whether to show
 * anything. If so, it shows a title, a lead, three steps, a QR code of the checkout URL and a
 * button that opens the same URL. The QR bit matrix comes from ComputerPayment.modules and is
 * drawn by QrCode on a Canvas, sized to whole-pixel modules.
 */
package com.bradania.zotero.billing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.common.BitMatrix
import com.bradania.zotero.R
import com.bradania.zotero.ai.MainlandSignals
import kotlin.math.floor

/**
 * Blank border in modules, added on both sides, so a 25-module matrix spans 31 modules in total.
 */
private const val QUIET_MODULES = 3

/**
 * Shows the steps for paying on a computer, a QR code of the checkout page and a button
 * that opens it, when [ComputerPayment.offered] allows it for this install.
 */
@Composable
fun ComputerPaymentRow(enabled: Boolean) {
    val context = LocalContext.current
    // Without keys, remember keeps this pair for as long as the row stays in composition, so the
    // signal and installer lookups do not run again on each recomposition; both get the
    // application context.
    val (mainland, installer) = remember {
        val appContext = context.applicationContext
        MainlandSignals(appContext).isMainland() to PlayAvailability.installer(appContext)
    }
    // An early return emits nothing, so an ineligible install gets no empty Surface or spacing.
    if (!ComputerPayment.offered(mainland, installer, BillingStore.offersWebPurchase)) {
        return
    }
    val uriHandler = LocalUriHandler.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.paywall_computer_pay_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.paywall_computer_pay_lead),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            listOf(
                R.string.paywall_computer_pay_step1,
                R.string.paywall_computer_pay_step2,
                R.string.paywall_computer_pay_step3,
            ).forEach { step ->
                Text(stringResource(step), style = MaterialTheme.typography.bodySmall)
            }
            // Encoding runs once and is remembered; a null result drops the QR code and its
            // caption, but the steps and the button still show.
            val matrix = remember {
                ComputerPayment.modules("https://shop.example/zh-hans/checkout/?edition=zotero&from=android")
            }
            if (matrix != null) {
                // One string serves as both the image's accessibility description and the visible
                // caption below it.
                val qrDescription = stringResource(R.string.paywall_computer_pay_qr)
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    QrCode(
                        matrix = matrix,
                        modifier =
                            Modifier
                                .size(220.dp)
                                .semantics { contentDescription = qrDescription },
                    )
                }
                Text(
                    qrDescription,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            TextButton(
                onClick = {
                    runCatching {
                        uriHandler.openUri("https://shop.example/zh-hans/checkout/?edition=zotero&from=android")
                    }
                },
                enabled = enabled,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(stringResource(R.string.paywall_computer_pay_open))
            }
        }
    }
}

/**
 * Draws the matrix on a white background, centered with a quiet zone of [QUIET_MODULES]
 * modules on each side, as one black rect per horizontal run of set modules. Each module
 * gets a whole number of pixels; if that is less than one, only the background is drawn.
 */
@Composable
private fun QrCode(
    matrix: BitMatrix,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        drawRect(Color.White)
        val modules = matrix.width + 2 * QUIET_MODULES
        // Module size is floored to whole pixels so cells do not blur at their edges, e.g. 220dp
        // at density 2 is 440px, and 440 / 31 is 14.19, so each module gets 14px.
        val module = floor(size.minDimension / modules)
        if (module < 1f) return@Canvas
        // Continuing the example, side is 434px, which leaves 6px spare to split around the code.
        val side = module * modules
        // The leftover is halved and floored to land on a pixel, then the quiet zone is skipped,
        // so origin points at the first data module: 3 + 42 = 45px in.
        val origin =
            Offset(
                floor((size.width - side) / 2f) + QUIET_MODULES * module,
                floor((size.height - side) / 2f) + QUIET_MODULES * module,
            )
        for (y in 0 until matrix.height) {
            var x = 0
            while (x < matrix.width) {
                // Clear modules are skipped one at a time, and the white background already covers
                // them.
                if (!matrix[x, y]) {
                    x++
                    continue
                }
                var end = x
                // Extends end across the run of set modules; it stops at the first clear module or
                // at the row's width.
                while (end < matrix.width && matrix[end, y]) {
                    end++
                }
                // One rect covers the whole run, e.g. bits 0,1,1,1,0 give a single 3-module-wide
                // rect starting at x = 1.
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(origin.x + x * module, origin.y + y * module),
                    size = Size((end - x) * module, module),
                )
                // Resuming at end is safe, because that module is clear or past the row, so no set
                // module is drawn twice.
                x = end
            }
        }
    }
}
