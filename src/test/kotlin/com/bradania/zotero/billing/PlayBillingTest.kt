/*
 * Builds PlayBilling with a listener that does nothing, then starts queryPurchases on the main
 * dispatcher. Draining the main looper lets the billing client's callback resume the query. The
 * failure it produces must be PlayBilling.Unavailable with the BILLING_UNAVAILABLE code.
 */
package com.bradania.zotero.billing

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Without the Play Store on the device, Play Billing answers every call as unavailable. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    @Test
    fun withoutPlayEveryQueryIsUnavailable() {
        val play = PlayBilling(ApplicationProvider.getApplicationContext()) { _, _ -> }
        // UNDISPATCHED runs the coroutine on this thread until it first suspends, so the query has
        // already started when async returns.
        val read = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            runCatching { play.queryPurchases() }.exceptionOrNull()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // getCompleted throws if the coroutine has not finished, so this line also asserts that
        // the looper drain ended the query.
        val failure = read.getCompleted()
        assertTrue(failure is PlayBilling.Unavailable)
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, (failure as PlayBilling.Unavailable).code)
    }
}
