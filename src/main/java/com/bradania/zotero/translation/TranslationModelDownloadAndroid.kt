package com.bradania.zotero.translation

import android.content.Context
import android.os.StatFs

@Volatile
private var sharedInstance: TranslationModelDownload? = null

fun TranslationModelDownload.Companion.shared(context: Context): TranslationModelDownload =
    sharedInstance ?: synchronized(this) {
        sharedInstance ?: run {
            // The lambdas capture only the application context, so the process-wide instance keeps
            // no activity alive.
            val application = context.applicationContext
            TranslationModelDownload(
                model = TranslationModelStore.DEFAULT,
                directory = { TranslationModelStore.directory(application) },
                // Free space at the store directory, or -1 when it can't be read.
                freeSpace = { dir ->
                    runCatching { StatFs(dir.path).availableBytes }.getOrDefault(-1L)
                },
                // Engines close themselves once unused, and while the store is changing none opens
                // the file again.
                releaseEngine = {},
                modelChanged = { TranslationModelStore.changed() },
                setChanging = { TranslationModelStore.changing = it },
                afterInstall = { TranslationModelEvents.afterInstall() },
                schedule = { TranslationModelDownloadWorker.enqueue(application) },
            )
        }.also { sharedInstance = it }
    }
