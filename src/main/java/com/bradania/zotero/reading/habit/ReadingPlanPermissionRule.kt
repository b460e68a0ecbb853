package com.bradania.zotero.reading.habit

/**
 * Decides whether to ask for notification permission, kept apart from
 * [ReadingPlanPermission] and free of Android types.
 */
object ReadingPlanPermissionRule {
    // The first SDK level where notification permission is asked for at runtime.
    const val FIRST_SDK = 33

    /**
     * This is the same key ReadingPlanPermission stores, so the rule and the store name one flag.
     */
    const val ASKED_KEY = ReadingPlanPermission.ASKED_KEY

    /**
     * The ask happens at most once. For example, sdk 32 never asks, and sdk 33 asks only while
     * notifications are off and nothing was asked before.
     */
    fun asks(sdk: Int, notificationsEnabled: Boolean, askedBefore: Boolean): Boolean =
        sdk >= FIRST_SDK && !notificationsEnabled && !askedBefore
}
