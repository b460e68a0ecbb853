package com.bradania.zotero.pdf.ocr

import android.os.Handler
import android.os.Looper
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The process-wide [OcrLayerCache]. Its status changes go to the registered listeners on the main
 * thread, and its build outcomes to analytics.
 */
object OcrTextLayerCache {

    /**
     * Copy-on-write lets listeners be added or removed from any thread, even during dispatch,
     * without breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<(String, OcrStatus) -> Unit>()
    /**
     * Lazy, so the Handler is only created when the first status change arrives.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    val shared: OcrLayerCache = OcrLayerCache(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        notify = ::onStatus,
        signal = ::onBuilt,
    )

    /** Registers for status changes. */
    fun addListener(listener: (String, OcrStatus) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (String, OcrStatus) -> Unit) {
        listeners -= listener
    }

    /**
     * The listener list is read when the posted block runs, so a listener removed before then is
     * not called.
     */
    private fun onStatus(contentSha1: String, status: OcrStatus) {
        // Listeners are called on the main thread.
        main.post { for (listener in listeners) listener(contentSha1, status) }
    }

    private fun onBuilt(outcome: String, pageCount: Int, durationMs: Long) {
        Analytics.ocrBuilt(
            outcome,
            UsageMeter.Band.pages(pageCount),
            durationMs,
        )
    }
}
