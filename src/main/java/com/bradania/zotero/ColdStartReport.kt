package com.bradania.zotero

import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import androidx.compose.runtime.withFrameNanos
import com.bradania.zotero.observability.Analytics

/**
 * Reports the time from the process start to the first frame of a cold launch,
 * once per process. Launches that restore saved state are not counted.
 */
internal suspend fun reportColdStart(savedInstanceState: Bundle?) {
    // Suspends until the next frame, so the measured span ends at the first drawn frame, not at
    // composition.
    withFrameNanos { }
    if (!MainActivity.coldStartReported && savedInstanceState == null) {
        MainActivity.coldStartReported = true
        Analytics.coldStart(SystemClock.uptimeMillis() - Process.getStartUptimeMillis())
    }
}
