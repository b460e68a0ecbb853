package com.bradania.zotero.help

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import java.util.Locale

/**
 * Opens the system share sheet or copies to the clipboard for a specific [DesktopLink.Placement].
 *
 * A share is counted through the chooser's selected-target callback, so it fires on an actual
 * hand-off.
 */
object DesktopLinkSharing {
    fun share(
        context: Context,
        placement: DesktopLink.Placement,
        locale: Locale,
    ) {
        val prompt = context.getString(R.string.desktop_share_text)
        val send =
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(
                    Intent.EXTRA_TEXT,
                    DesktopLink.shareText(prompt, DesktopLink.url(placement, locale)),
                )
                .putExtra(Intent.EXTRA_SUBJECT, prompt)
                .putExtra(Intent.EXTRA_TITLE, prompt)
        val chooserExtras =
            Intent(context, DesktopLinkChosenReceiver::class.java)
                .putExtra(EXTRA_PLACEMENT, placement.wire)
        // The placement's ordinal as request code gives each placement its own PendingIntent. With
        // one shared code, FLAG_UPDATE_CURRENT would let one placement's extra overwrite another's
        // still-open chooser.
        val pending =
            PendingIntent.getBroadcast(
                context,
                placement.ordinal,
                chooserExtras,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Starting the chooser can throw; a failed share is ignored rather than crashing the app.
        runCatching {
            // The chooser counts a share only once a target is picked, through the receiver, not
            // here.
            context.startActivity(Intent.createChooser(send, null, pending.intentSender))
        }
    }

    /** Copies the tagged link; returns whether it landed, so the button can confirm or call for retry. */
    fun copy(
        context: Context,
        placement: DesktopLink.Placement,
        locale: Locale,
    ): Boolean {
        val clip =
            ClipData.newPlainText(
                context.getString(R.string.desktop_share_text),
                DesktopLink.url(placement, locale),
            )
        val copied =
            runCatching {
                // setPrimaryClip returns Unit, so this is true only when the clipboard service
                // exists and the call did not throw.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip) != null
            }.getOrDefault(false)
        // Only a successful copy is counted. A share is counted in the receiver instead.
        if (copied) noteShared(placement, DesktopLink.Method.COPY)
        return copied
    }

    fun noteShared(
        placement: DesktopLink.Placement,
        method: DesktopLink.Method,
    ) {
        Analytics.desktopLinkShared(placement, method)
        // Once the unlocked note's link has been shared, the note has done its job and goes away.
        if (placement == DesktopLink.Placement.UNLOCKED) DesktopUnlockedNote.dismiss()
    }

    /** The extra each chooser is tagged with and read back from on the pick callback. */
    const val EXTRA_PLACEMENT = "com.bradania.zotero.desktopLink.placement"
}
