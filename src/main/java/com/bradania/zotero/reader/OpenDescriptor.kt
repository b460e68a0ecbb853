/*
 * Opens a batch paper's file as a read-only file descriptor.
 */
package com.bradania.zotero.reader

import android.os.ParcelFileDescriptor
import com.bradania.zotero.export.BatchPaper

/**
 * The caller owns the returned descriptor and must close it.
 */
internal fun openDescriptor(paper: BatchPaper): ParcelFileDescriptor =
    ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
