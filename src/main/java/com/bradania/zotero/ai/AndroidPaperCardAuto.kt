/*
 * Makes paper cards in the background for the active account while the library is on screen.
 * resume sets up a power-connected receiver and a five-minute loop, and both call tick. tick
 * checks the gates and then launches one makeNext on a main-thread scope; each true result calls
 * tick again to chain to the next paper. makeNext picks an untried candidate on the IO dispatcher,
 * marks it tried, builds the card on the Default dispatcher and keeps it beside the PDF. pause
 * stops both triggers. The functions under "Pure rules" hold the decisions without touching the
 * device.
 */
package com.bradania.zotero.ai

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.translation.TranslationThermal
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Wires [PaperCardAuto] onto the device.  It makes, and never asks. */
@SuppressLint("StaticFieldLeak")
object AndroidPaperCardAuto {

    /**
     * Volatile together with the second null check inside synchronized means only one
     * PaperCardAuto is built, even when several threads call auto at once.
     */
    @Volatile
    private var auto: PaperCardAuto? = null

    /**
     * Preferences come from the application context, so the cached instance holds no activity.
     */
    fun auto(context: Context): PaperCardAuto = auto ?: synchronized(this) {
        auto ?: PaperCardAuto(
            OwnKeyPrefs.Shared(context.applicationContext.getSharedPreferences("ai_own_key", Context.MODE_PRIVATE)),
        ).also { auto = it }
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so the ticker and later runs
     * go on.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    /**
     * The one card run in flight; tick returns early while it is active, so only one card is made
     * at a time.
     */
    private var running: Job? = null
    private var powerReceiver: BroadcastReceiver? = null
    private var ticker: Job? = null

    /** True while the reader is open; no card is made under it. */
    private var readerOpen: () -> Boolean = { true }
    /**
     * Cleared by pause, so a late power broadcast or a chained tick does nothing after the library
     * has left the screen.
     */
    private var resumed = false

    /**
     * Starts making cards.  Looks now, again every few minutes while the app
     * is open, and again the moment power comes back.
     */
    fun resume(context: Context, readerOpen: () -> Boolean) {
        // The receiver is registered on the application context, and pause unregisters it through
        // the same context.
        val app = context.applicationContext
        this.readerOpen = readerOpen
        resumed = true

        // Repeated resume calls reuse the existing receiver instead of registering a second one.
        if (powerReceiver == null) {
            powerReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) = tick(app)
            }.also { app.registerReceiver(it, IntentFilter(Intent.ACTION_POWER_CONNECTED)) }
        }

        // The old loop is cancelled first so that only one loop ever runs; the new loop ticks at
        // once and then every five minutes.
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                tick(app)
                delay(5.minutes)
            }
        }
    }

    /** The library left the screen. */
    fun pause(context: Context) {
        resumed = false
        ticker?.cancel()
        ticker = null
        // unregisterReceiver throws if the receiver is not registered, and that is ignored here.
        powerReceiver?.let { runCatching { context.applicationContext.unregisterReceiver(it) } }
        powerReceiver = null
    }

    /**
     * The cheap checks come first; the device, AI and billing state are read only once the feature
     * is on.
     */
    fun tick(context: Context) {
        val app = context.applicationContext
        if (!resumed) return
        if (running?.isActive == true) return

        val auto = auto(app)
        if (!auto.isEnabled) return

        // A non-null endpoint means the card is made through the own key; its host goes to allows,
        // and the run is counted toward today.
        val key = (OwnKey.live?.readyEndpoint())
        if (!mayRun(
                enabled = auto.isEnabled,
                unlocked = BillingStore.entitlements.isUnlocked,
                aiReady = AndroidOnDeviceAI.status(app) == OnDeviceAI.Status.READY,
                readerOpen = readerOpen(),
                engineAllows = auto.allows(key?.host, deviceAllows(app)),
            )
        ) return

        // Without a start time or an active account there is nothing to pick from, so tick returns
        // quietly.
        val since = auto.sinceMillis ?: return
        val accountId = AccountStore.activeId ?: return

        running = scope.launch {
            // Cancellation is rethrown so the coroutine still ends as cancelled; any other error
            // is logged and ends the chain as if no paper was left.
            val more = try {
                makeNext(app, auto, accountId, since, viaOwnKey = key != null)
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                DiagnosticLog.record("ai-cards-auto", "not looked · ${error.javaClass.simpleName}")
                false
            }
            // The job is still active while this body runs, so running must be cleared first or
            // the chained tick would return at once. For example, with three untried papers three
            // runs chain; the fourth finds none and returns false, and the next loop pass or power
            // event starts again.
            running = null
            // A paper was looked at: there may be another.
            if (more) tick(app)
        }
    }

    /**
     * One paper.  True means it looked at one; there may be another.
     *
     * A paper with a card beside its PDF or in the local store counts as done.
     */
    private suspend fun makeNext(
        app: Context,
        auto: PaperCardAuto,
        accountId: String,
        since: Long,
        viaOwnKey: Boolean,
    ): Boolean {
        val store = AndroidPaperCards.localStore(app)

        val paper = withContext(Dispatchers.IO) {
            val client = ZoteroClient(app, accountId)
            PaperCardAuto.next(
                candidates(SyncCatalog(app, accountId).entries()) { client.cachedFilePath(it) },
                sinceMillis = since,
                tried = auto.tried(),
            ) { c ->
                val pdf = c.paper.pdf ?: return@next true
                PaperCardSidecar.readBeside(pdf) != null || store.card(c.paper.cardKey) != null
            }
        } ?: return false

        // Marked before the work starts.
        auto.markTried(paper.fileId)
        if (viaOwnKey) auto.countToday()

        val where = if (viaOwnKey) "own key" else "this device"
        val model = AndroidOnDeviceAI.generator(app)
        // The result is true whether or not a card was kept, so tick moves on to the next paper.
        // The finally block closes the generator after success, failure and cancellation alike.
        try {
            val kept = withContext(Dispatchers.Default) { make(app, paper.paper, model) }
            if (kept) Analytics.featureUsed(Analytics.Feature.PAPER_CARDS, Analytics.Via.BUTTON, Analytics.Surface.LIBRARY)
            DiagnosticLog.record("ai-cards-auto", (if (kept) "made" else "no card") + " · $where")
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            DiagnosticLog.record("ai-cards-auto", "failed · $where · ${error.javaClass.simpleName}")
        } finally {
            (model as? AutoCloseable)?.close()
        }
        return true
    }

    /** One card, from the PDF's text, kept beside the PDF. */
    private suspend fun make(
        app: Context,
        paper: PaperCardSidecar.Paper,
        generator: TextGenerator,
    ): Boolean {
        // A missing PDF or a path that is not a regular file gives false, with no card and no
        // error.
        val pdf = paper.pdf ?: return false
        if (!pdf.isFile) return false

        // paperCardStructure returns a reader for the context, which is then applied to the PDF.
        val structure = paperCardStructure(app)(pdf)
        val paragraphs = PaperCardBuilder.paragraphs(structure)
        val card = PaperCardBuilder.card(paragraphs, generator) ?: return false

        return PaperCardSidecar.keep(
            pdf,
            paper.documentId,
            paper.groupId,
            paper.isSample,
            card,
            paper.contentSha1,
            AndroidPaperCards.keeper(app),
        )
    }

    /** Plugged in, not overheating, power saver off. */
    private fun deviceAllows(app: Context): Boolean {
        val power = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // currentThermalStatus exists only from Android Q, so older devices and a missing
        // PowerManager count as nominal.
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null) {
            TranslationThermal.levelOf(power.currentThermalStatus)
        } else {
            TranslationThermal.Level.NOMINAL
        }
        return deviceAllows(
            plugged = runCatching {
                // A null receiver returns the sticky battery intent. A plugged value of 0 means on
                // battery, and a failed read or a missing intent counts as unplugged.
                app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }.getOrNull()?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .let { it != null && it != 0 },
            thermal = thermal,
            powerSave = power?.isPowerSaveMode == true,
        )
    }

    // ─── Pure rules ──────────────────────────────────────────────────────

    /** Every PDF on the device that can keep a card. */
    fun candidates(
        entries: List<SyncCatalog.Entry>,
        file: (String) -> File,
    ): List<PaperCardAuto.Candidate<PaperCardSidecar.Paper>> = entries.mapNotNull { entry ->
        val pdf = file(entry.fileId).takeIf { it.isFile } ?: return@mapNotNull null
        // A null or blank title falls back to the file id.
        val paper = PaperCardSidecar.Paper(
            documentId = entry.documentId,
            pdf = pdf,
            title = entry.title?.takeIf { it.isNotBlank() } ?: entry.fileId,
            groupId = entry.groupId,
        )
        // Papers that cannot keep a card are dropped; each remaining candidate carries the PDF's
        // last-modified time.
        if (!paper.keepsCard) return@mapNotNull null
        PaperCardAuto.Candidate(entry.fileId, pdf.lastModified(), paper)
    }

    /**
     * True when it is worth making a card right now: plugged in, cool and
     * power saving off.
     */
    fun deviceAllows(
        plugged: Boolean,
        thermal: TranslationThermal.Level,
        powerSave: Boolean,
    ): Boolean = plugged && thermal == TranslationThermal.Level.NOMINAL && !powerSave

    /** May a card be written on its own, with no one to say yes? */
    fun mayRun(
        enabled: Boolean,
        unlocked: Boolean,
        aiReady: Boolean,
        readerOpen: Boolean,
        engineAllows: Boolean,
    ): Boolean = enabled && unlocked && aiReady && !readerOpen && engineAllows
}
