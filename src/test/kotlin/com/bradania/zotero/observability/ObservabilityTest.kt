package com.bradania.zotero.observability

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.ui.AppPrefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Analytics and crash reports follow the user's consent. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ObservabilityTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun analyticsSendOnlyWithTheSwitchOnboardingAndTerms() {
        AppPrefs.init(app)
        val told = mutableListOf<Boolean>()
        Observability.follow { told += it }
        Observability.start(app)
        Observability.setSharing(true)
        AppPrefs.markOnboardingDone()
        Observability.applySharing()
        // The switch and onboarding alone are not consent: the terms are still outstanding.
        assertFalse(Observability.isAnalyticsReady)
        Observability.noteTermsAccepted()
        assertTrue(Observability.isAnalyticsReady)
        Observability.setSharing(false)
        assertFalse(Observability.isAnalyticsReady)
        assertTrue(told.last() == false && told.contains(true))
    }

    @Test
    fun crashReportingStaysOffForADsnThatIsNotThisEditions() {
        AppPrefs.init(app)
        CrashReporting.bind(app)
        // What Observability tells its followers once sharing is allowed.
        CrashReporting.applySharing(true)
        // The compiled-in DSN is a placeholder, which the guard refuses in a release build.
        assertFalse(CrashReporting.isReady)
        assertNull(DiagnosticLog.observer)
    }
}
