/*
 * Collects integer ids for notifications, numbered consecutively from 1001 to 1014 with no value
 * repeated.
 */
package com.bradania.zotero.sync

object NotificationIds {
    const val DOWNLOAD_PROGRESS = 1001
    const val DOWNLOAD_DONE = 1002
    const val UPLOAD_PROGRESS = 1003
    const val UPLOAD_DONE = 1004
    const val TRANSLATION_MODEL_DOWNLOAD = 1005
    const val EMBEDDING_MODEL_DOWNLOAD = 1006
    const val TRIAL_REMINDER_TIP = 1007
    const val TRIAL_REMINDER_OFFER = 1008
    const val TRIAL_ENDING = 1009
    const val TRIAL_DAY1 = 1010
    const val TRIAL_DAY3 = 1011
    const val APK_UPDATE_PROGRESS = 1012
    const val APK_UPDATE_READY = 1013
    /**
     * A further id would take 1015, keeping the sequence contiguous and every value distinct.
     */
    const val GUIDE_REMINDER = 1014
}
