package com.bradania.zotero

import android.graphics.Bitmap
import android.graphics.Canvas
import com.bradania.zotero.edition.EditionStrings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`): runs MainActivity under
 * Robolectric as a new user starts it, prints what each screen shows and saves screenshots to
 * target/start/: the onboarding, the home screen after it, and the reader with the sample paper.
 * Not one of the tests (its name is outside Surefire's test patterns).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "onboarding")
        AppScreens.tap(activity, activity.getString(R.string.onboarding_skip))
        show(activity, "home")
        AppScreens.tap(activity, activity.getString(EditionStrings.resolve(activity, R.string.home_sample_title)))
        AppScreens.waitUntil(activity) { !it.contains(activity.getString(R.string.home_open_pdf_title)) }
        // The pages render off the main thread and land through it.
        repeat(30) { Thread.sleep(200); ShadowLooper.idleMainLooper() }
        show(activity, "reader")
    }

    private fun show(activity: MainActivity, name: String) {
        ShadowLooper.idleMainLooper()
        println("== $name ==")
        AppScreens.texts(activity).forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screenshot: $file)")
    }
}
