package com.bradania.zotero.translation

/**
 * A pure classifier: facts about this paper + this phone + the user →
 * the single most important reason remote translation is not ready, plus the
 * one-tap paths that unblock it. It never *does* anything.
 */
object RemoteTranslationReadiness {

    /** Why remote translation cannot start right now. */
    enum class Blocker {
        /**
         * Declaration order is not check order: evaluate tests OFFLINE before NOT_SIGNED_IN, so
         * reordering these entries changes nothing there.
         */
        NO_LANGUAGE_CHOSEN,
        LANGUAGE_NOT_AVAILABLE_HERE,
        NOT_SIGNED_IN,
        /** The open item is not in the personal library. */
        GROUP_PAPER,
        STORAGE_CONSENT_MISSING,
        OFFLINE,
        PAPER_NOT_ON_PC,
        RESIDENT_OFF,
        PC_ASLEEP_OR_LOGGED_OUT,
    }

    /** A concrete one-tap path out of the blocker. */
    enum class Alternative {
        TRANSLATE_HERE,
        CHOOSE_ANOTHER_LANGUAGE,
        SYSTEM_TRANSLATION_NOW,
        PAIR_ON_SAME_NETWORK,
        SIGN_IN,
        GIVE_STORAGE_CONSENT,
        SYNC_PAPER_ON_PC,
        ENABLE_RESIDENT_ON_PC,
        WAKE_PC_FROM_HOME,
        SCHEDULE_PC_WAKE,
        LEAVE_REQUEST_FOR_LATER,
        GO_ONLINE,
    }

    data class Facts(
        val languageSelected: Boolean,
        val route: TranslationTarget.Route,
        val canTranslateHere: Boolean,
        val paired: Boolean,
        /**
         * The paired PC resolves on the current network right now. This is its own
         * fact rather than being implied by [paired].
         */
        val pairedHostReachable: Boolean,
        val signedIn: Boolean,
        val personalLibraryPaper: Boolean,
        val paperSyncedToPc: Boolean,
        val storageConsentGiven: Boolean,
        val online: Boolean,
        val pcAwakeRecently: Boolean,
        val residentEnabled: Boolean,
        /** True when the home helper can be asked to wake the PC. */
        val homeHelperAvailable: Boolean,
        /** The request involves model work in addition to plain translation. */
        val takesModelWork: Boolean = false,
    )

    /**
     * A null blocker is the only readiness signal. Alternatives are empty whenever it is null.
     */
    data class State(val blocker: Blocker?, val alternatives: List<Alternative>) {
        val ready: Boolean get() = blocker == null
    }

    /** Facts for a run that is ready to start: every precondition met. */
    fun ready() = Facts(
        languageSelected = true,
        route = TranslationTarget.Route.ON_DEVICE,
        canTranslateHere = false,
        paired = true,
        pairedHostReachable = false,
        signedIn = true,
        personalLibraryPaper = true,
        paperSyncedToPc = true,
        storageConsentGiven = true,
        online = true,
        pcAwakeRecently = true,
        residentEnabled = true,
        homeHelperAvailable = false,
    )

    /**
     * Exactly one reason is reported, checked in this order: no language, language
     * not available on this route, offline, not signed in, group paper, storage
     * consent, paper not on the PC, resident off, PC asleep. [State.alternatives]
     * lists the one-tap actions available for that blocker.
     */
    fun evaluate(facts: Facts): State {
        // Without model work, any route other than ON_DEVICE ends at LANGUAGE_NOT_AVAILABLE_HERE.
        // The same flag also gates the pairing offer below.
        val requested = facts.takesModelWork || facts.route == TranslationTarget.Route.ON_DEVICE
        // Built before any check so later blockers can put these device paths first. The first two
        // blockers ignore them.
        val devices = buildList {
            if (facts.canTranslateHere) add(Alternative.TRANSLATE_HERE)
            // Pairing is only offered when the request is available and the paired host is reachable.
            if (requested && facts.pairedHostReachable) {
                add(Alternative.PAIR_ON_SAME_NETWORK)
            }
        }

        if (!facts.languageSelected) {
            return State(
                Blocker.NO_LANGUAGE_CHOSEN,
                listOf(Alternative.CHOOSE_ANOTHER_LANGUAGE),
            )
        }
        if (!requested) {
            return State(
                Blocker.LANGUAGE_NOT_AVAILABLE_HERE,
                listOf(Alternative.CHOOSE_ANOTHER_LANGUAGE, Alternative.SYSTEM_TRANSLATION_NOW),
            )
        }
        if (!facts.online) {
            return State(
                Blocker.OFFLINE,
                devices + Alternative.GO_ONLINE + Alternative.LEAVE_REQUEST_FOR_LATER,
            )
        }
        if (!facts.signedIn) {
            return State(Blocker.NOT_SIGNED_IN, devices + Alternative.SIGN_IN)
        }
        if (!facts.personalLibraryPaper) {
            return State(
                Blocker.GROUP_PAPER,
                devices.ifEmpty { listOf(Alternative.SYSTEM_TRANSLATION_NOW) },
            )
        }
        if (!facts.storageConsentGiven) {
            return State(Blocker.STORAGE_CONSENT_MISSING, devices + Alternative.GIVE_STORAGE_CONSENT)
        }
        if (!facts.paperSyncedToPc) {
            return State(Blocker.PAPER_NOT_ON_PC, devices + Alternative.SYNC_PAPER_ON_PC)
        }
        if (!facts.residentEnabled) {
            return State(Blocker.RESIDENT_OFF, devices + Alternative.ENABLE_RESIDENT_ON_PC)
        }
        if (!facts.pcAwakeRecently) {
            return State(
                Blocker.PC_ASLEEP_OR_LOGGED_OUT,
                devices + buildList {
                    if (facts.homeHelperAvailable) add(Alternative.WAKE_PC_FROM_HOME)
                    // Scheduling and leaving the request are always offered. Waking from home
                    // needs the helper.
                    add(Alternative.SCHEDULE_PC_WAKE)
                    add(Alternative.LEAVE_REQUEST_FOR_LATER)
                },
            )
        }
        // A ready state never carries alternatives, even when device paths exist.
        return State(null, emptyList())
    }
}
