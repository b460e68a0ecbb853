// Stand-in for Play In-App Review's Kotlin extensions (com.google.android.play:review-ktx), which no
// registry here serves: only the members the app calls. The review service is never available.
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

/** Asks Play for a review flow; fails, as on a device without Play. */
suspend fun ReviewManager.requestReview(): ReviewInfo =
    throw IllegalStateException("Play In-App Review is not available")

/** Shows the review flow [reviewInfo]; none can exist here, so there is nothing to show. */
suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo) = Unit
