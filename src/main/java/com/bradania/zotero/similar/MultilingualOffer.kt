package com.bradania.zotero.similar

import com.bradania.zotero.translation.TranslationModelDownload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The download and what the sheet needs about it, together. */
interface MultilingualOffer {
    /**
     * As a val, callers may read it repeatedly. An implementation can return one shared manager
     * from a getter.
     */
    val download: TranslationModelDownload

    /** Whether this phone can run it. */
    fun available(): Boolean

    /** Whether it is installed. */
    fun installed(): Boolean

    /** Progress of the rebuild against it, if any. */
    fun rebuilding(): Pair<Int, Int>?

    /** Whether to offer it, with the rebuild progress measured alongside. */
    data class Measured(val offer: Boolean, val rebuilding: Pair<Int, Int>?)
}

/** Best-effort: any failure other than cancellation yields an empty result. */
internal suspend fun MultilingualOffer.measure(): MultilingualOffer.Measured =
    try {
        withContext(Dispatchers.IO) {
            val available = available()
            val installed = installed()
            MultilingualOffer.Measured(
                available && !installed,
                if (available && installed) rebuilding() else null,
            )
        }
    } catch (cancellation: CancellationException) {
        // Rethrown first so cancellation still stops the coroutine; the broad Exception catch
        // below would otherwise swallow it.
        throw cancellation
    } catch (exception: Exception) {
        MultilingualOffer.Measured(false, null)
    }

/**
 * Downloads the model and runs [thenIndex] only once the download has reached
 * [TranslationModelDownload.State.Installed].
 */
internal suspend fun MultilingualOffer.fetchThenIndex(thenIndex: suspend () -> Unit) {
    download.start()
    download.join()
    // Any state other than Installed returns without calling thenIndex.
    if (download.state !is TranslationModelDownload.State.Installed) return
    thenIndex()
}
