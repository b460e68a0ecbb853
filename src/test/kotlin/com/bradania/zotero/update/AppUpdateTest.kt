/*
 * Runs the app's update check, its Compose prompts and the APK download against a local update
 * server. setUp points AppUpdateChecker at that server through a system property, gives
 * Robolectric's StatFs free space and installs a test WorkManager that runs work on a synchronous
 * executor, so ApkUpdateWorker can run inside the test. Each test publishes a release, calls
 * check(), then either drives the AppUpdateGate prompts or starts the download that
 * AppUpdate.download returns for the checker's target. Part files written ahead of the check stand
 * for interrupted downloads, and the Range headers the server records show where each request
 * resumed.
 */
package com.bradania.zotero.update

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.stubs.AppUpdateServer
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The update check against the update server, its prompts, and the in-app APK download. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * An empty rule hosts no activity of its own: the first test builds one with Robolectric and
     * sets the gate into it, and the rule then finds that activity's nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = AppUpdateServer()
    /**
     * Every release is published under this platform key, the edition's key for android, so the
     * checker's query for this platform finds it.
     */
    private val platform = BradaniaEdition.current.appUpdatePlatform("android")

    @Before
    fun setUp() {
        AppPrefs.init(app)
        // Robolectric's StatFs reports no free space until a volume is registered.
        ShadowStatFs.registerStats(app.filesDir, 10_000, 10_000, 10_000)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The property has to be set before AppUpdate.get builds a checker; tearDown clears it so
        // a later test cannot reach this closed server.
        System.setProperty(AppUpdateChecker.BASE_PROPERTY, server.baseUrl)
    }

    @After
    fun tearDown() {
        System.clearProperty(AppUpdateChecker.BASE_PROPERTY)
        server.close()
    }

    /**
     * The release file is named the way ApkUpdateArtifact names it for this edition, which is also
     * the name partFile gives its .part file. By default a release is not required, so check()
     * returns RECOMMENDED.
     */
    private fun publish(version: String, build: Int, apk: ByteArray, required: Boolean = false) = server.publish(
        AppUpdateServer.Release(platform, version, build, ApkUpdateArtifact.fileName(BradaniaEdition.current, version), apk, required),
    )

    /** Runs the main looper until the download worker's job has ended. */
    /** The download's part file of [version], as a stopped download left it holding [bytes]. */
    private fun partFile(version: String, bytes: ByteArray) =
        File(app.filesDir, "updates/$version/${ApkUpdateArtifact.fileName(BradaniaEdition.current, version)}.part")
            .also { it.parentFile!!.mkdirs(); it.writeBytes(bytes) }

    private fun awaitWorker() {
        val work = WorkManager.getInstance(app)
        // all on an empty list is true, so when no work was ever enqueued under the name the loop
        // ends at once.
        while (!work.getWorkInfosForUniqueWork(ApkUpdateWorker.NAME).get().all { it.state.isFinished }) {
            // Each round idles the main looper so that anything posted to it can run while the
            // worker's job is still going.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The match is by substring over all nodes, so a text that sits inside longer node text still
     * counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aNewerReleaseIsRecommendedAndDownloadedThenARequiredOneBlocks() {
        // A varying byte pattern, so that bytes from a wrong offset would fail assertArrayEquals.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        publish("1.1.0", 7, apk)
        val checker = AppUpdate.get(app)
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, runBlocking { checker.check() }.kind)
        // The gate is composed after check() has run, so its first frame already has the
        // RECOMMENDED decision.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { AppUpdateGate(checker) }

        compose.onNodeWithText(app.getString(R.string.update_available_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.update_action_update)).performClick()
        val ready = app.getString(R.string.update_ready_body, "1.1.0")
        compose.waitUntil(10_000) { shown(ready) }
        // For the same version this returns the download the gate's button started; only its Ready
        // state holds the finished file.
        val file = (AppUpdate.download(app, "1.1.0")!!.state as ApkUpdateDownload.State.Ready).file
        assertArrayEquals(apk, file.readBytes())

        publish("1.2.0", 8, apk, required = true)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, runBlocking { checker.check() }.kind)
        // The gate that is already composed picks up the second check's REQUIRED decision, and
        // after that it shows no Later action.
        compose.waitUntil(5_000) { shown(app.getString(R.string.update_required_title)) }
        compose.onNodeWithText(app.getString(R.string.update_action_later)).assertDoesNotExist()
    }

    @Test
    fun aStoppedDownloadResumesFromItsBytesAndAWrongFileIsDropped() {
        val apk = ByteArray(100_000) { (it % 13).toByte() }
        publish("2.0.0", 20, apk)
        // The part file holds the first 40,000 of the 100,000 bytes.
        val partial = partFile("2.0.0", apk.copyOf(40_000))
        // The download the gate and the worker share is the one for the checker's target.
        val checker = AppUpdate.get(app)
        runBlocking { checker.check() }
        val download = AppUpdate.download(app, checker.decision.target)!!
        download.start()
        while (download.active) Thread.sleep(20)
        // The resume asks for the bytes from offset 40,000, which is the length of the part file.
        assertEquals("bytes=40000-", server.ranges.last())
        assertArrayEquals(apk, (download.state as ApkUpdateDownload.State.Ready).file.readBytes())
        awaitWorker()

        publish("2.0.1", 21, apk)
        // These 40,000 bytes are all 7, while the release starts 0, 1, 2, so the joined file
        // cannot pass the check.
        val wrong = partFile("2.0.1", ByteArray(40_000) { 7 })
        runBlocking { checker.check() }
        val corrupt = AppUpdate.download(app, checker.decision.target)!!
        // The worker starts it here, as after a restart: a worker that comes after a failure
        // starts the download over, and this one fails faster than a worker starts.
        ApkUpdateWorker.enqueue(app)
        awaitWorker()
        assertEquals(ApkUpdateDownload.State.Failed(ApkUpdateDownload.Reason.CORRUPT), corrupt.state)
        // The part file that failed the check is deleted, not kept for a later resume.
        assertFalse(wrong.exists())
    }

    @Test
    fun aPartFileAlreadyWholeIsCheckedAndKept() {
        val apk = ByteArray(100_000) { (it % 17).toByte() }
        publish("3.0.0", 30, apk)
        // As after a stop during the check: every byte is on disk, but the file was not renamed yet.
        val partial = partFile("3.0.0", apk)
        val checker = AppUpdate.get(app)
        runBlocking { checker.check() }
        val download = AppUpdate.download(app, checker.decision.target)!!
        download.start()
        while (download.active) Thread.sleep(20)
        // The request still goes out, starting at the end of the file (offset 100,000); the bytes
        // already on disk are then checked and kept as the Ready file.
        assertEquals("bytes=100000-", server.ranges.last())
        assertArrayEquals(apk, (download.state as ApkUpdateDownload.State.Ready).file.readBytes())
        awaitWorker()
    }
}
