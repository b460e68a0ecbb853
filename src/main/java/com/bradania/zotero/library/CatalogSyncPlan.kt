package com.bradania.zotero.library

/**
 * What a catalog sync run should do for the current state and trigger.
 */
internal sealed class CatalogSyncPlan {
    /** True when a run of this plan already does the work [wanted] asks for. */
    fun covers(wanted: CatalogSyncPlan): Boolean = when {
        wanted is Skip || wanted is Locked -> true
        // A full fetch covers any fetch; an incremental one covers other incremental ones,
        // whatever their timestamp, but not a full one.
        this is Fetch && wanted is Fetch ->
            sinceIso == null || wanted.sinceIso != null
        // Any fetch is taken to cover a pending walk.
        this is Fetch && wanted is FinishWalk -> true
        this is FinishWalk && wanted is FinishWalk -> true
        else -> false
    }

    /** Resume-walk the pending folders. */
    data class FinishWalk(val pendingFolderIds: List<String>) : CatalogSyncPlan()

    /** Fetch changes since [sinceIso], or everything when it is null. */
    data class Fetch(val sinceIso: String?) : CatalogSyncPlan()
    object Locked : CatalogSyncPlan()
    object Skip : CatalogSyncPlan()

    companion object {
        fun make(
            hasDocuments: Boolean,
            progress: MembershipProgress?,
            pending: List<String>,
            lastSyncedIso: String?,
            isUnlocked: Boolean,
            forceFull: Boolean,
            trigger: CatalogSyncTrigger,
            nowMillis: Long,
            rateLimitedUntilMillis: Long? = null,
        ): CatalogSyncPlan {
            // Automatic runs only ever resume a pending walk, and give up after three attempts
            // or while rate limited.
            if (trigger == CatalogSyncTrigger.AUTOMATIC) {
                if (
                    !hasDocuments ||
                    progress == null ||
                    progress.automaticAttempts >= 3 ||
                    pending.isEmpty() ||
                    (rateLimitedUntilMillis != null && nowMillis < rateLimitedUntilMillis)
                ) {
                    return Skip
                }
                if (isUnlocked) {
                    // Unlocked, the walk also resumes inside the resume window; locked, only the
                    // initial catalog walk resumes.
                    return if (progress.isInitialCatalog || progress.isWithinResumeWindow(nowMillis)) {
                        FinishWalk(pending)
                    } else {
                        Skip
                    }
                }
                return if (progress.isInitialCatalog) FinishWalk(pending) else Skip
            }
            // Locked user runs fetch everything into an empty catalog, else at most finish the
            // initial walk.
            if (!isUnlocked && trigger != CatalogSyncTrigger.LAUNCH) {
                return when {
                    !hasDocuments -> Fetch(null)
                    progress?.isInitialCatalog == true -> FinishWalk(pending)
                    else -> Locked
                }
            }
            // Without documents there is no base for a delta, so the fetch is full.
            return when {
                forceFull -> Fetch(null)
                else -> Fetch(if (hasDocuments) lastSyncedIso else null)
            }
        }
    }
}
