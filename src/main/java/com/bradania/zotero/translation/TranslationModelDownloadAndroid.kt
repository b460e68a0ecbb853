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
                store = TranslationModelStore.DEFAULT,
                directory = { TranslationModelStore.directory(application) },
                // Free space at the store directory, or -1 when it can't be read.
                availableBytes = { dir ->
                    runCatching { StatFs(dir.path).availableBytes }.getOrDefault(-1L)
                },
                ensureDirectory = {},
                notifyChanged = { TranslationModelStore.changed() },
                setChanging = { TranslationModelStore.setChanging(it) },
                afterInstall = { TranslationModelEvents.afterInstall() },
                enqueueDownload = { TranslationModelDownloadWorker.enqueue(application) },
            )
        }.also { sharedInstance = it }
    }
