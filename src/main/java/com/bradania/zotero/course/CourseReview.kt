package com.bradania.zotero.course

/**
 * The review Q&A grades itself — a single-choice answer either matches
 * the key or it does not.
 */
object CourseReview {
    /** How many of [answers] equal the keyed choice of the item at the
     *  same index. */
    fun matched(answers: List<Int>, items: List<CourseLesson.ReviewItem>): Int =
        answers.zip(items).count { (chosen, item) -> chosen == item.answer }
}
