// Stand-in for Play In-App Review (com.google.android.play:review), which no registry here serves:
// only the members the app calls. There is no Play Store to show a review sheet.
package com.google.android.play.core.review

import android.content.Context

/** A review flow granted by Play; never handed out here. */
class ReviewInfo private constructor()

/** The client of the review service. */
interface ReviewManager

/** Makes the review client. */
object ReviewManagerFactory {
    /** The client for [context]. */
    @JvmStatic
    fun create(context: Context): ReviewManager = object : ReviewManager {}
}
