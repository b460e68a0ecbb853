package com.bradania.zotero.help

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The share chooser fires this receiver's `PendingIntent` when a target is picked, so reading the
 * placement out of this intent identifies which surface the link was shared from.
 */
class DesktopLinkChosenReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // A missing or unrecognised placement extra drops the broadcast, so no share is counted.
        val placement =
            DesktopLink.Placement.of(intent.getStringExtra(DesktopLinkSharing.EXTRA_PLACEMENT))
                ?: return
        DesktopLinkSharing.noteShared(placement, DesktopLink.Method.SHARE)
    }
}
