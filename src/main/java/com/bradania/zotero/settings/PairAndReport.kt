package com.bradania.zotero.settings

import androidx.compose.runtime.MutableState
import com.bradania.zotero.R
import com.bradania.zotero.translation.TranslationHostClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits the pairing code off the main thread and maps each failure to the string resource the
 *  sheet shows inline. `finally` clears `working` so the button can never stay stuck disabled after a
 *  cancelled/failed pair. */
internal suspend fun pairAndReport(
    client: TranslationHostClient,
    chosen: TranslationHostClient.DiscoveredHost,
    code: MutableState<String>,
    selected: MutableState<TranslationHostClient.DiscoveredHost?>,
    errorRes: MutableState<Int>,
    working: MutableState<Boolean>,
) {
    try {
        // Keeps the chosen host and code on failure, so the user can retry. Only a normal return
        // from pair clears them.
        withContext(Dispatchers.IO) { client.pair(chosen, code.value) }
        selected.value = null
        code.value = ""
    } catch (_: TranslationHostClient.WindowClosed) {
        // This branch comes before the catch-all, so a closed window is not shown as a network
        // error.
        errorRes.value = R.string.reader_translation_host_error_window
    } catch (_: TranslationHostClient.CodeRejected) {
        errorRes.value = R.string.reader_translation_host_error_code
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        errorRes.value = R.string.reader_translation_host_error_network
    } finally { working.value = false }
}
