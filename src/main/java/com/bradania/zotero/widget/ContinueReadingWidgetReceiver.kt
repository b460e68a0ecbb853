/*
 * Hooks ContinueReadingWidget into the system's app-widget broadcasts and, when the first instance
 * is placed, notifies ContinueReadingFeedWriter after the standard enabled handling.
 */
package com.bradania.zotero.widget

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ContinueReadingWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ContinueReadingWidget()

    /** Tells the feed writer that a widget was placed. */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        ContinueReadingFeedWriter.widgetPlaced(context)
    }
}
