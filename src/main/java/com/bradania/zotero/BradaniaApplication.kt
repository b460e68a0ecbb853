package com.bradania.zotero

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import com.bradania.zotero.billing.FirstPaperReadOffer
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.cite.PaperBibliography
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.handoff.StudentHandoffAndroid
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.help.DesktopUnlockedNote
import com.bradania.zotero.observability.AppState
import com.bradania.zotero.observability.CrashReporting
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.reading.guide.ReadingGuidePrefs
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.reading.habit.ReadingHabitCoordinator
import com.bradania.zotero.reading.habit.ReadingHabitStore
import com.bradania.zotero.similar.PassageIndexWorker
import com.bradania.zotero.sync.DeviceNetwork
import com.bradania.zotero.translation.TranslationStartup
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.widget.ContinueReadingFeedWriter
import com.bradania.zotero.zotero.AccountStore

/**
 * onCreate runs once per process, before any activity, service or receiver is created, so these
 * app-wide singletons are in place before any screen uses them.
 */
class BradaniaApplication : Application(), Configuration.Provider {
    /** WorkManager starts on first use where androidx.startup hasn't started it (as under Robolectric). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
        // Edition gate: the reading guide is only wired up where the edition offers it.
        if (BradaniaEdition.current.offersReadingGuide) {
            // The guide store lives under filesDir, which is app-private and is kept until the
            // app's data is cleared.
            ReadingGuideStore.shared = ReadingGuideStore(ReadingGuideStore.fileUnder(filesDir))
            ReadingGuidePrefs.install(getSharedPreferences("bradania-prefs", MODE_PRIVATE))
            ReadingGuidePrefs.load()
        }
        TranslationStartup.install(this)
        AccountStore.init(this)
        DiagnosticLog.init(this)
        OpenRepairFirst.init(this)
        // Crash capture binds in the process root, not in an activity.
        CrashReporting.bind(this)
        // SAF grant accessor for linked-folder storage, bound to the Application.
        LinkedFiles.access = LinkedFolderSaf(this)
        // Offline verdict for the sync layer, evaluated on demand.
        DeviceNetwork.offline = { !hasNetwork() }
        // Home widget feed.
        ContinueReadingFeedWriter.install(this)
        // Reading-habit store and coordinator.
        ReadingHabitStore.init(this)
        ReadingHabitCoordinator.install(this)
        // Notes, themes and bibliography stores, and the first-paper offer.
        ResearchThemes.init(this)
        NotesFolderSync.init(this)
        PaperBibliography.init(this)
        FirstPaperReadOffer.init(this)
        FirstStepsChecklist.init(this)
        TrialTryCard.init(this)
        DesktopUnlockedNote.init(this)
        // The student handoff's center, so a received package is taken in where the edition reads it.
        StudentHandoffAndroid.init(this)
        PassageIndexWorker.schedule(this)
        HandwritingIndexer.catchUpOncePerLaunch(this)
        // Analytics reads its tier off billing and keeps a session per foreground stay.
        Observability.readTierFromBilling()
        AppState.watchSessions()
    }

    /** A missing connectivity service counts as online; no active network counts as offline. */
    private fun hasNetwork(): Boolean {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // A null activeNetwork, for example in airplane mode, gives null capabilities and so
        // counts as offline.
        val active = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        // INTERNET only means the network claims internet access. It is not validated, so a
        // captive portal still counts as online.
        return active.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
