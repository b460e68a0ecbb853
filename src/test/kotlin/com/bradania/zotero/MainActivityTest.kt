package com.bradania.zotero

import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.ui.AppPrefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start as a new user meets it: onboarding, then home, then the sample paper. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun newUserGoesThroughOnboardingToHomeAndOpensTheSample() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val next = activity.getString(R.string.onboarding_next)
        assertTrue(AppScreens.texts(activity).contains(activity.getString(R.string.onboarding_brand_title)))
        while (AppScreens.texts(activity).contains(next)) AppScreens.tap(activity, next)
        val sample = activity.getString(EditionStrings.resolve(activity, R.string.onboarding_sample))
        AppScreens.tap(activity, sample)
        assertTrue(AppPrefs.onboardingDone)
        // Onboarding stays done: a new start shows the home screen.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = AppScreens.texts(again)
        assertTrue(home.toString(), home.contains(activity.getString(R.string.home_open_pdf_title)))
        assertFalse(home.contains(next))
        AppScreens.tap(again, activity.getString(EditionStrings.resolve(activity, R.string.home_sample_title)))
        assertTrue(AppScreens.waitUntil(again) { !it.contains(activity.getString(R.string.home_open_pdf_title)) })
    }
}
