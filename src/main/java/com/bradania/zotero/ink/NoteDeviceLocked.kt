package com.bradania.zotero.ink

import android.util.Log

import com.bradania.zotero.util.AtomicFiles

// Re-reads the device record inside the file lock, applies the change and saves it only if it differs.
internal suspend fun InkDeviceRecord.Store.noteDeviceLocked(
    model: InkDocModel,
    change: (InkDeviceRecord) -> InkDeviceRecord,
) {
    AtomicFiles.locked(file) {
        // A missing record ends the call without calling change or saving.
        val current = load() ?: return@locked
        // Keep the in-memory record in step with what was just read.
        model.deviceRecord = current
        // Errors thrown by change are logged and swallowed, so the just-read record stays in
        // memory.
        runCatching { change(current) }
            .onSuccess { updated ->
                if (updated != current) {
                    // Only swap the in-memory record once the save succeeded.
                    runCatching { save(updated) }
                        .onSuccess { model.deviceRecord = updated }
                        .onFailure { Log.e("BradaniaInk", "device record not saved: ${it.javaClass.simpleName}") }
                }
            }
            .onFailure { Log.e("BradaniaInk", "device record: ${it.javaClass.simpleName}") }
    }
}
