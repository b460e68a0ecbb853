package com.bradania.zotero.similar

import com.bradania.zotero.translation.TranslationModelDownload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
