package com.bradania.zotero.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.zotero.cite.CitationKeyForm
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.keys.KeyMap
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AnalyticsId
import com.bradania.zotero.onboarding.LegalTerms
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.reader.FindTintColor
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderToolRailLayout
import com.bradania.zotero.reader.ReaderToolbarLayout
import com.bradania.zotero.reader.ShelfCardActivation
import com.bradania.zotero.reader.SplitRestore
import com.bradania.zotero.reader.StylusButtonAction
import com.bradania.zotero.reading.ReadingLineSpacing
import com.bradania.zotero.reading.ReadingTypeface
import com.bradania.zotero.rename.PaperFilenameDefaults
import com.bradania.zotero.rename.PaperRenameSettings
import com.bradania.zotero.sync.WatchFolderMode
import java.util.Locale
import java.util.UUID

/**
 * App-wide preferences, persisted in SharedPreferences and exposed as
 * state so the app re-renders when a control changes.
 *
 * Call `AppPrefs.init(context)` before use; later calls are no-ops.
 */
object AppPrefs {

    /**
     * Main prefs file; the analytics id is kept apart in ANALYTICS_FILE.
     */
    private const val FILE = "bradania-prefs"
    private const val ANALYTICS_FILE = "analytics"
    private const val WHATS_NEW_LAST_SEEN = "whatsNew.lastSeen"
    const val DEFAULT_FIGURE_DPI = 300
    const val LAYOUT_DEFAULTS_VERSION = 1

    /**
     * Figure DPI allowlist, used both when storing and when loading.
     */
    val FIGURE_DPI_CHOICES: List<Int> = listOf(150, 300, 600)

    private val appearanceState = singletonStateOf(Appearance.SYSTEM)
    private val keyMapState = singletonStateOf(KeyMap.factory)

    /** Keyboard shortcut map. */
    var keyMap: KeyMap
        get() = keyMapState.value
        private set(v) { keyMapState.value = v }

    /** Replace the shortcut map and persist its encoded form; an empty encoding clears the key. */
    fun updateKeyMap(map: KeyMap) {
        keyMap = map
        val encoded = map.encode()
        store?.edit()?.run {
            // Removing the key on an empty encoding means init later passes null to KeyMap.decode
            // rather than an empty string.
            if (encoded.isEmpty()) remove("keyBindings") else putString("keyBindings", encoded)
            apply()
        }
    }
    private val darkPdfPagesState = singletonStateOf(false)
    private val pageColorState = singletonStateOf(PageColor.PAPER)
    /**
     * Stays true until init loads the stored flag, which is false when absent.
     */
    private val onboardingDoneState = singletonStateOf(true)
    private val welcomeLeftOpenState = singletonStateOf(false)
    private val acceptedTermsVersionState = singletonStateOf<String?>(null)
    private val analyticsSharingState = singletonStateOf(true)
    // Base pen width in pt, default 2.
    private val penWidthPtState = singletonFloatStateOf(2f)
    // Palette slot (a HighlightFamily ordinal); `null` = none chosen.
    private val penPaletteIndexState = singletonStateOf<Int?>(null)
    // Sidebar surface the reader opens on, stored across launches; default THUMBNAILS.
    private val sidebarTabState =
        singletonStateOf(ReaderController.SidebarTab.THUMBNAILS)
    // Reading-mode text-size multiplier, default 1.0.
    private val readingTextScaleState = singletonFloatStateOf(1.0f)
    private val readAloudRateState = singletonFloatStateOf(1f)       // TTS rate; 1 = normal
    // Reading-mode typeface; default STANDARD.
    private val readingTypefaceState = singletonStateOf(ReadingTypeface.STANDARD)
    private val readingLineSpacingState =
        singletonStateOf(ReadingLineSpacing.STANDARD)
    // How Cite builds the citekey; default PANDOC.
    private val citationKeyFormState =
        singletonStateOf(CitationKeyForm.PANDOC)
    // The citation style the next Cite uses, persisted as the style id.
    private val citationStyleState =
        singletonStateOf(CitationStyle.DEFAULT)
    // Markdown output: keep citation keys as `@key` tokens.
    private val citationKeepKeysInMarkdownState = singletonStateOf(false)
    // Wide-layout theme column: `null` = never chosen, so it follows the role
    // default; an explicit choice always wins.
    private val storedThemeColumnWantedState =
        singletonStateOf<Boolean?>(null)
    // The user's explicit device-role pick, or AUTO.
    private val deviceRoleChoiceState =
        singletonStateOf(DeviceRoleChoice.AUTO)
    // Set once applyRoleLayout has run.
    private val roleLayoutAppliedState = singletonStateOf(false)
    private val manuscriptColumnWantedState = singletonStateOf(false)
    private val manuscriptUriState = singletonStateOf<String?>(null)
    private val manuscriptNameState = singletonStateOf<String?>(null)
    // Chosen figure-capture DPI, default 300; persisted across launches.
    private val figureDpiState =
        singletonIntStateOf(DEFAULT_FIGURE_DPI)

    /** Reading-mode theme override: SYSTEM = follow the global theme. */
    private val readingAppearanceState = singletonStateOf(Appearance.SYSTEM)

    private val deviceClassState =
        singletonStateOf(DeviceClass.PHONE)
    private val einkOptimizedState = singletonStateOf(false)
    private val findTintColorState =
        singletonStateOf(FindTintColor.RED)
    private val readingTranslationTargetState =
        singletonStateOf<String?>(null)
    // Reading translation master switch, default on.
    private val readingTranslationOnState = singletonStateOf(true)
    // Queue translation prefetch for the open document; default on.
    private val translationPrefetchOpenDocumentState = singletonStateOf(true)
    // Remote translation parked-away state, default off.
    private val remoteTranslationAwayState = singletonStateOf(false)
    // Read-surface scroll mode; init replaces it with the stored value or the
    // E-Ink dependent default.
    private val scrollModeState = singletonStateOf(ScrollMode.PAGED)
    // Annotate ⇄ Type: default Annotate (ink allowed).
    private val inkEnabledState = singletonStateOf(true)
    // Hide "everything": markup, sticky notes and ink.
    private val hideScopeState =
        singletonStateOf(
            setOf(
                ReaderController.HideOption.MARKUP,
                ReaderController.HideOption.STICKY,
                ReaderController.HideOption.INK
            )
        )
    // Reading toolbar user override; null = follow the role factory.
    private val storedToolbarLayoutState =
        singletonStateOf<ReaderToolbarLayout?>(null)
    // Find scope toggle, default all pages.
    private val findStickyOnlyState = singletonStateOf(false)
    // Search handwritten notes during Find; default on.
    private val handwritingSearchEnabledState = singletonStateOf(true)
    // Keep several sticky-note panels open at once; default off.
    private val stickyPanelMultiOpenState = singletonStateOf(false)
    // Draw with the stylus only; default off.
    private val stylusOnlyInkState = singletonStateOf(false)
    // What the stylus barrel button does. Stored as the enum name.
    private val stylusButtonActionState =
        singletonStateOf(StylusButtonAction.TOGGLE_ERASER)
    // Cross-device ink sync, default on.
    private val inkSyncEnabledState = singletonStateOf(true)
    // Trial-ending reminders, default on.
    private val trialRemindersState = singletonStateOf(true)
    // Upload consent for cloud translation sharing: null means not asked yet.
    private val translationShareUploadConsentState =
        singletonStateOf<Boolean?>(null)
    // Open documents in Reading mode by default; default off.
    private val defaultOpenReadingState = singletonStateOf(false)
    // Open new papers in the dual-pane layout; default off.
    private val defaultDualPaneState = singletonStateOf(false)
    // Home shelf card activation, default ACTIVE_PANE.
    private val shelfCardActivationState =
        singletonStateOf(ShelfCardActivation.ACTIVE_PANE)
    // Split arrangement restore policy, default REMEMBER_COMPANION.
    private val splitRestoreState =
        singletonStateOf(SplitRestore.REMEMBER_COMPANION)
    // Swap the panes of the Reading/PDF split; default off.
    private val readingSplitSwappedState = singletonStateOf(false)
    // Reader-mode section order. Null means built-in defaults.
    private val readerSectionOrderState = singletonStateOf<String?>(null)
    // Left-handed layout, default off.
    private val leftHandedState = singletonStateOf(false)
    // Clean Screen reading overlay, default off.
    private val readingCleanScreenState = singletonStateOf(false)
    // Reader tool rail visibility per size class; null follows the
    // ReaderToolRailLayout default.
    private val storedToolRailShownCompactState =
        singletonStateOf<Boolean?>(null)
    private val storedToolRailShownRegularState =
        singletonStateOf<Boolean?>(null)
    // Paper renaming: the template (empty = the locale default), the network
    // lookup (default on) and the ASCII-only output (default off).
    private val renameTemplateState = singletonStateOf("")
    private val renameNetworkLookupState = singletonStateOf(true)
    private val renameAsciiOnlyState = singletonStateOf(false)
    // Watch-folder mode, default IMPORT_ONLY.
    private val watchFolderModeState =
        singletonStateOf(WatchFolderMode.IMPORT_ONLY)
    private val readingModeSplitPDFState = singletonStateOf(false)

    /** The resolved template the renamer uses: the stored template, or the
     *  per-locale default when it is blank. */
    val renameTemplateOrDefault: String
        get() = renameTemplate
            .ifBlank { PaperFilenameDefaults.template(Locale.getDefault()) }

    val renameSettings: PaperRenameSettings
        get() = PaperRenameSettings(
            renameTemplateOrDefault,
            renameNetworkLookup,
            renameAsciiOnly
        )

    /**
     * Null until init. Until then every update changes only the in-memory state and writes
     * nothing.
     */
    private var store: SharedPreferences? = null
    private var analyticsStore: SharedPreferences? = null
    /**
     * Becomes true when a scroll mode is stored or picked through updateScrollMode, and is never
     * reset. After that, E-Ink changes no longer move the scroll mode.
     */
    private var scrollModeChosen = false

    /**
     * A null or out-of-range slot is stored as a name that matches no HighlightFamily entry, so it
     * reads back as null.
     */
    private fun penPaletteName(slot: Int?): String = slot?.let { HighlightFamily.entries.getOrNull(it)?.name } ?: ""

    /** A stored colour name wins; without one, a legacy index maps through the old palette order. */
    internal fun penPaletteSlot(colorName: String?, legacyIndex: Int): Int? =
        if (colorName != null) HighlightFamily.entries.firstOrNull { it.name == colorName }?.ordinal
        else HighlightFamily.BEFORE_2026_11_03.getOrNull(legacyIndex)?.ordinal

    /**
     * Used both at init and on every E-Ink toggle that has no deliberate scroll choice behind it.
     */
    private fun defaultScrollMode(): ScrollMode = if (einkOptimized) ScrollMode.PAGED else ScrollMode.VERTICAL

    /**
     * One-time migration: an install that predates the layout-defaults marker
     * (recognized by the onboarding-done or What's-New keys) keeps the factory
     * toolbar and a hidden theme column instead of taking the new role layout.
     * The marker is written afterwards so this runs only once.
     */
    private fun freezeLayoutOfAnEarlierInstall(p: SharedPreferences) {
        // The marker exists once this has run on any install, so the layout is frozen at most
        // once.
        if (p.contains(Keys.LAYOUT_DEFAULTS_VERSION)) return
        // Only an install that already has onboarding or What's-New data counts as earlier. A
        // fresh install has neither key, so it keeps the null overrides and follows the role
        // layout.
        if (p.contains(Keys.ONBOARDING_DONE) || p.contains(WHATS_NEW_LAST_SEEN)) {
            // An existing explicit toolbar or theme-column choice is kept; only unset ones are
            // pinned to the factory toolbar and a hidden column.
            if (storedToolbarLayout == null) {
                updateToolbarLayout(ReaderToolbarLayout.factory)
            }
            if (storedThemeColumnWanted == null) updateThemeColumnWanted(false)
        }
        // Written even when nothing was frozen, so a fresh install is never mistaken for an
        // earlier one on a later launch.
        p.edit().putInt(Keys.LAYOUT_DEFAULTS_VERSION, LAYOUT_DEFAULTS_VERSION).apply()
    }

    /** Stored settings sorted by key, without the install id and the
     *  per-document entries. */
    fun snapshot(): Map<String, Any?> = snapshotOf(store?.all.orEmpty())

    /**
     * Removes the install id and every per-document key, then sorts by key so equal settings give
     * equal snapshots.
     */
    internal fun snapshotOf(stored: Map<String, *>): Map<String, Any?> =
        stored.filterKeys { key ->
            key != Keys.INSTALL_ID &&
                Keys.PER_DOCUMENT_PREFIXES.none { key.startsWith(it) }
        }.toSortedMap()

    val appearance: Appearance get() = appearanceState.value
    val darkPdfPages: Boolean get() = darkPdfPagesState.value
    val pageColor: PageColor get() = pageColorState.value
    /**
     * Combines the dark-pages flag and the page colour into the value the PDF renderer consumes.
     */
    val pdfPageLook: PdfPageLook get() = PdfPageLook(darkPdfPages, pageColor)
    val onboardingDone: Boolean get() = onboardingDoneState.value
    val acceptedTermsVersion: String? get() = acceptedTermsVersionState.value
    /**
     * Consent is judged by LegalTerms from the stored version; a null version is passed on
     * unchanged.
     */
    val termsAccepted: Boolean get() = !LegalTerms.needsConsent(acceptedTermsVersion)

    /**
     * Memory and storage take the same version string, so termsAccepted reflects the acceptance at
     * once and again after the next init.
     */
    fun acceptTerms() {
        acceptedTermsVersionState.value = "2026-09-17"
        store?.let { LegalTerms.write(it, "2026-09-17") }
    }
    /** Analytics consent. */
    val analyticsSharing: Boolean get() = analyticsSharingState.value

    fun updateAnalyticsSharing(value: Boolean) {
        analyticsSharingState.value = value
        store?.let { it.edit { putBoolean(Keys.ANALYTICS_SHARING, value) } }
    }
    val penWidthPt: Float get() = penWidthPtState.floatValue
    val penPaletteIndex: Int? get() = penPaletteIndexState.value
    val sidebarTab: ReaderController.SidebarTab
        get() = sidebarTabState.value
    val readingTextScale: Float get() = readingTextScaleState.floatValue
    val readAloudRate: Float get() = readAloudRateState.floatValue
    val readingTypeface: ReadingTypeface
        get() = readingTypefaceState.value
    val readingLineSpacing: ReadingLineSpacing
        get() = readingLineSpacingState.value
    val citationKeyForm: CitationKeyForm
        get() = citationKeyFormState.value
    val citationStyle: CitationStyle
        get() = citationStyleState.value
    val citationKeepKeysInMarkdown: Boolean
        get() = citationKeepKeysInMarkdownState.value

    /**
     * Whether the theme column is visible: the stored choice, or on by
     * default for the DESKTOP role.
     */
    val themeColumnWanted: Boolean
        get() = storedThemeColumnWanted
            ?: (deviceRole == DeviceRole.DESKTOP)

    private val storedThemeColumnWanted: Boolean?
        get() = storedThemeColumnWantedState.value

    /** The user's explicit device-role pick (or AUTO). */
    val deviceRoleChoice: DeviceRoleChoice
        get() = deviceRoleChoiceState.value

    /** The resolved role the layout consumes. */
    val deviceRole: DeviceRole get() = DeviceRoles.resolve(deviceRoleChoice)

    /** Commit a new role choice. */
    fun updateDeviceRoleChoice(value: DeviceRoleChoice) {
        deviceRoleChoiceState.value = value
        store?.let { it.edit { putString(Keys.DEVICE_ROLE, value.rawValue) } }
        Analytics.settingChanged(Analytics.Setting.DEVICE_ROLE, value.rawValue)
    }

    /** True once [applyRoleLayout] has applied the role's factory layout. */
    val roleLayoutApplied: Boolean
        get() = roleLayoutAppliedState.value

    /**
     * Apply the role's factory layout: the reading toolbar and the theme
     * column (on for DESKTOP, which also hides the manuscript column), then
     * mark it applied.
     */
    fun applyRoleLayout() {
        // The factory toolbar is written as an explicit override. After this, toolbarLayout stops
        // following role or E-Ink changes until another toolbar is stored.
        updateToolbarLayout(roleToolbarFactory())
        val desktop = deviceRole == DeviceRole.DESKTOP
        updateThemeColumnWanted(desktop)
        // DESKTOP turns the theme column on and the manuscript column off. Other roles hide the
        // theme column but leave the manuscript column as it was.
        if (desktop) updateManuscriptColumnWanted(false)
        roleLayoutAppliedState.value = true
        store?.let { it.edit { putBoolean(Keys.ROLE_LAYOUT_APPLIED, true) } }
    }
    val manuscriptColumnWanted: Boolean
        get() = manuscriptColumnWantedState.value
    val manuscriptUri: String? get() = manuscriptUriState.value
    val manuscriptName: String? get() = manuscriptNameState.value
    val figureDpi: Int get() = figureDpiState.intValue
    /** Reading-mode theme (SYSTEM = adopt the global theme). */
    val readingAppearance: Appearance get() = readingAppearanceState.value
    /** The detected device class. */
    val deviceClass: DeviceClass get() = deviceClassState.value
    val einkOptimized: Boolean get() = einkOptimizedState.value
    /** Find-highlight tint, stored by enum name. */
    internal val findTintColor: FindTintColor get() = findTintColorState.value

    /** Reading translation target language; null = none. */
    val readingTranslationTarget: String?
        get() = readingTranslationTargetState.value
    /** Master translation switch. Default ON; OFF keeps the target. */
    val readingTranslationOn: Boolean
        get() = readingTranslationOnState.value

    fun updateReadingTranslationOn(value: Boolean) {
        readingTranslationOnState.value = value
        store?.let { it.edit { putBoolean(Keys.READING_TRANSLATION_ON, value) } }
    }

    val translationPrefetchOpenDocument: Boolean
        get() = translationPrefetchOpenDocumentState.value

    fun updateTranslationPrefetchOpenDocument(value: Boolean) {
        translationPrefetchOpenDocumentState.value = value
        store?.let { it.edit { putBoolean(Keys.TRANSLATION_PREFETCH_OPEN, value) } }
    }

    /** Remote translation parked-away state. */
    val remoteTranslationAway: Boolean
        get() = remoteTranslationAwayState.value

    /** The selected read-surface scroll mode; [updateScrollMode] also
     *  records a deliberate choice and suppresses the E-Ink default. */
    val scrollMode: ScrollMode get() = scrollModeState.value
    /** Annotate ⇄ Type (default Annotate). */
    val inkEnabled: Boolean get() = inkEnabledState.value
    /** Scope for "hide everything" (default MARKUP, STICKY and INK). */
    val hideScope: Set<ReaderController.HideOption> get() = hideScopeState.value

    fun updateHideScope(value: Set<ReaderController.HideOption>) {
        hideScopeState.value = value
        // Stored by enum name; init drops names that no longer match.
        store?.let { it.edit { putStringSet(Keys.HIDE_SCOPE, value.map { o -> o.name }.toSet()) } }
    }

    private var storedToolbarLayout: ReaderToolbarLayout?
        get() = storedToolbarLayoutState.value
        set(value) {
            storedToolbarLayoutState.value = value
        }

    /** The displayed toolbar layout: the stored override, else the role factory. */
    val toolbarLayout: ReaderToolbarLayout get() = storedToolbarLayout ?: roleToolbarFactory()

    /**
     * Depends on deviceRole and einkOptimized, so its result changes when either does.
     */
    fun roleToolbarFactory(): ReaderToolbarLayout = ReaderToolbarLayout.factory(deviceRole, einkOptimized)


    /** Store a reading toolbar layout as the user override. */
    fun updateToolbarLayout(value: ReaderToolbarLayout) {
        storedToolbarLayoutState.value = value
        store?.let {
            it.edit {
                // Order is kept as a comma-joined list of names, while the enabled tools go into a
                // string set, which holds no order.
                putString(Keys.TOOLBAR_ORDER, value.order.joinToString(",") { t -> t.name })
                putStringSet(Keys.TOOLBAR_ENABLED, value.enabled.map { t -> t.name }.toSet())
            }
        }
    }
    /** Find scope toggle: true = sticky-note pages only, false = all (default). */
    val findStickyOnly: Boolean get() = findStickyOnlyState.value

    fun updateFindStickyOnly(value: Boolean) {
        findStickyOnlyState.value = value
        store?.let { it.edit { putBoolean(Keys.FIND_STICKY_ONLY, value) } }
    }

    /** "Search handwritten notes" (default ON). A change is reported to analytics. */
    val handwritingSearchEnabled: Boolean get() = handwritingSearchEnabledState.value

    fun updateHandwritingSearchEnabled(value: Boolean) {
        if (value != handwritingSearchEnabledState.value) {
            Analytics.settingChanged(
                Analytics.Setting.HANDWRITING_SEARCH,
                value
            )
        }
        handwritingSearchEnabledState.value = value
        store?.let { it.edit { putBoolean(Keys.HANDWRITING_SEARCH, value) } }
    }

    /** Allow multiple sticky-note panels at once. */
    val stickyPanelMultiOpen: Boolean get() = stickyPanelMultiOpenState.value

    fun updateStickyPanelMultiOpen(value: Boolean) {
        stickyPanelMultiOpenState.value = value
        store?.let { it.edit { putBoolean(Keys.STICKY_PANEL_MULTI_OPEN, value) } }
    }
    /** Draw-with-stylus-only (default OFF). */
    val stylusOnlyInk: Boolean get() = stylusOnlyInkState.value

    fun updateStylusOnlyInk(value: Boolean) {
        stylusOnlyInkState.value = value
        store?.let { it.edit { putBoolean(Keys.STYLUS_ONLY_INK, value) } }
    }

    /** The stylus barrel-button action (default TOGGLE_ERASER). */
    val stylusButtonAction: StylusButtonAction get() = stylusButtonActionState.value

    fun updateStylusButtonAction(value: StylusButtonAction) {
        stylusButtonActionState.value = value
        store?.let { it.edit { putString(Keys.STYLUS_BUTTON, value.name) } }
    }

    /** Cross-device ink sync enabled. */
    val inkSyncEnabled: Boolean get() = inkSyncEnabledState.value

    fun updateInkSyncEnabled(value: Boolean) {
        inkSyncEnabledState.value = value
        store?.let { it.edit { putBoolean(Keys.INK_SYNC_ENABLED, value) } }
    }

    /** Trial-ending reminders enabled (default true). A change is reported to analytics. */
    val trialReminders: Boolean get() = trialRemindersState.value

    fun updateTrialReminders(value: Boolean) {
        if (value != trialRemindersState.value) {
            Analytics.settingChanged(
                Analytics.Setting.TRIAL_REMINDERS,
                value,
            )
        }
        trialRemindersState.value = value
        store?.let { it.edit { putBoolean(Keys.TRIAL_REMINDERS, value) } }
    }

    val translationShareUploadConsent: Boolean?
        get() = translationShareUploadConsentState.value

    fun updateTranslationShareUploadConsent(value: Boolean) {
        translationShareUploadConsentState.value = value
        store?.let { it.edit { putBoolean(Keys.TRANSLATION_SHARE_CONSENT, value) } }
    }

    /** Open into Reading mode by default (default OFF). */
    val defaultOpenReading: Boolean get() = defaultOpenReadingState.value

    fun updateDefaultOpenReading(value: Boolean) {
        // Compared before the state is written, so open modes are cleared only on a real change
        // and not on a repeated set.
        val changed = value != defaultOpenReadingState.value
        defaultOpenReadingState.value = value
        store?.let { it.edit { putBoolean(Keys.DEFAULT_OPEN_READING, value) } }
        // A changed default clears the per-document remembered open modes.
        if (changed) clearLastOpenModes()
    }

    /** Open papers in the dual-pane layout by default (default OFF). A change is
     *  reported to analytics. */
    val defaultDualPane: Boolean get() = defaultDualPaneState.value

    fun updateDefaultDualPane(value: Boolean) {
        if (value != defaultDualPaneState.value) {
            Analytics.settingChanged(
                Analytics.Setting.DEFAULT_LAYOUT,
                if (value) "dual" else "single",
            )
        }
        defaultDualPaneState.value = value
        store?.let { it.edit { putBoolean(Keys.DEFAULT_DUAL_PANE, value) } }
    }

    val shelfCardActivation: ShelfCardActivation
        get() = shelfCardActivationState.value

    fun updateShelfCardActivation(value: ShelfCardActivation) {
        shelfCardActivationState.value = value
        store?.let { it.edit { putString(Keys.SHELF_CARD_ACTIVATION, value.name) } }
    }

    /** Split restore policy (default REMEMBER_COMPANION), stored by raw value. */
    internal val splitRestore: SplitRestore
        get() = splitRestoreState.value

    internal fun updateSplitRestore(value: SplitRestore) {
        splitRestoreState.value = value
        store?.let { it.edit { putString(Keys.SPLIT_RESTORE, value.rawValue) } }
    }

    /** Whether the Reading/PDF split panes are swapped. */
    val readingSplitSwapped: Boolean
        get() = readingSplitSwappedState.value

    fun updateReadingSplitSwapped(value: Boolean) {
        readingSplitSwappedState.value = value
        store?.let { it.edit { putBoolean(Keys.READING_SPLIT_SWAPPED, value) } }
    }

    /** Reader-mode section order; this layer just stores the string. */
    val readerSectionOrder: String?
        get() = readerSectionOrderState.value

    fun updateReaderSectionOrder(value: String) {
        readerSectionOrderState.value = value
        store?.let { it.edit { putString(Keys.READER_SECTION_ORDER, value) } }
    }

    val leftHanded: Boolean get() = leftHandedState.value

    fun updateLeftHanded(value: Boolean) {
        leftHandedState.value = value
        store?.let { it.edit { putBoolean(Keys.LEFT_HANDED, value) } }
    }

    /** Clean Screen state. A change is reported to analytics. */
    val readingCleanScreen: Boolean get() = readingCleanScreenState.value

    fun updateReadingCleanScreen(value: Boolean) {
        if (value != readingCleanScreenState.value) {
            Analytics.settingChanged(
                Analytics.Setting.READING_CLEAN_SCREEN,
                value,
            )
        }
        readingCleanScreenState.value = value
        store?.let { it.edit { putBoolean(Keys.READING_CLEAN_SCREEN, value) } }
    }

    /**
     * Whether the reader tool rail is on screen in the given size class: the
     * stored choice for that class, else the layout default.
     */
    fun toolRailShown(compact: Boolean): Boolean =
        (if (compact) storedToolRailShownCompactState.value else storedToolRailShownRegularState.value)
            ?: ReaderToolRailLayout.shownByDefault(compact)

    fun updateToolRailShown(
        compact: Boolean,
        value: Boolean,
    ) {
        // Compact and regular classes are stored under separate keys, so changing one leaves the
        // other following its own default.
        if (compact) storedToolRailShownCompactState.value = value else storedToolRailShownRegularState.value = value
        store?.let { it.edit { putBoolean(if (compact) Keys.TOOL_RAIL_SHOWN_COMPACT else Keys.TOOL_RAIL_SHOWN_REGULAR, value) } }
    }

    /** The raw stored template ("" = unset). */
    val renameTemplate: String get() = renameTemplateState.value
    val renameNetworkLookup: Boolean get() = renameNetworkLookupState.value
    val renameAsciiOnly: Boolean get() = renameAsciiOnlyState.value

    /** Watch-folder mode (default [WatchFolderMode.IMPORT_ONLY]). */
    val watchFolderMode: WatchFolderMode get() = watchFolderModeState.value

    fun updateRenameTemplate(value: String) {
        // A whitespace-only template trims to "" and so means the locale default. A template equal
        // to the current locale default is still stored as-is and no longer follows a later locale
        // change.
        val trimmed = value.trim()
        // Analytics gets only "default" or "custom", never the template itself.
        if (trimmed != renameTemplateState.value) {
            val source = when {
                trimmed.isEmpty() -> "default"
                // Typing the locale default reports "default", so analytics cannot tell it apart
                // from leaving the field empty.
                trimmed == PaperFilenameDefaults.template(Locale.getDefault()) -> "default"
                else -> "custom"
            }
            Analytics.settingChanged(
                Analytics.Setting.RENAME_TEMPLATE,
                source,
            )
        }
        renameTemplateState.value = trimmed
        store?.let { it.edit { putString(Keys.RENAME_TEMPLATE, trimmed) } }
    }

    fun updateRenameNetworkLookup(value: Boolean) {
        renameNetworkLookupState.value = value
        store?.let { it.edit { putBoolean(Keys.RENAME_NETWORK_LOOKUP, value) } }
    }
    fun updateRenameAsciiOnly(value: Boolean) {
        renameAsciiOnlyState.value = value
        store?.let { it.edit { putBoolean(Keys.RENAME_ASCII_ONLY, value) } }
    }
    fun updateWatchFolderMode(value: WatchFolderMode) {
        if (value != watchFolderModeState.value) {
            Analytics.settingChanged(
                Analytics.Setting.WATCH_FOLDER_MODE,
                value.rawValue,
            )
        }
        watchFolderModeState.value = value
        store?.let { it.edit { putString(Keys.WATCH_FOLDER_MODE, value.rawValue) } }
    }

    fun updateInkEnabled(value: Boolean) {
        inkEnabledState.value = value
        store?.let { it.edit { putBoolean(Keys.INK_ENABLED, value) } }
    }
    fun updateReadingTranslationTarget(value: String?) {
        readingTranslationTargetState.value = value
        // A null target removes the key, so init reads null and translation has no target.
        store?.let { it.edit { if (value == null) remove(Keys.READING_TRANSLATION_TARGET) else putString(Keys.READING_TRANSLATION_TARGET, value) } }
    }
    fun updateRemoteTranslationAway(value: Boolean) {
        remoteTranslationAwayState.value = value
        store?.let { it.edit { putBoolean(Keys.REMOTE_TRANSLATION_AWAY, value) } }
    }
    internal fun updateFindTintColor(value: FindTintColor) {
        findTintColorState.value = value
        store?.let { it.edit { putString(Keys.FIND_TINT_COLOR, value.name) } }
    }
    fun updateScrollMode(value: ScrollMode) {
        if (value != scrollModeState.value) {
            Analytics.settingChanged(
                Analytics.Setting.SCROLL_MODE,
                value.name.lowercase(),
            )
        }
        scrollModeState.value = value
        // Marks the choice as deliberate even when the value is unchanged, so a later E-Ink toggle
        // leaves it alone.
        scrollModeChosen = true
        store?.let { it.edit { putString(Keys.SCROLL_MODE, value.name) } }
    }
    fun updateEinkOptimized(value: Boolean) {
        if (value != einkOptimizedState.value) {
            Analytics.settingChanged(
                Analytics.Setting.EINK,
                value,
            )
        }
        einkOptimizedState.value = value
        store?.let { it.edit { putBoolean(Keys.EINK_OPTIMIZED, value) } }
        // Without a deliberate scroll choice, the mode follows the E-Ink flag: PAGED when on,
        // VERTICAL when off. It is not persisted, so it keeps following later toggles.
        if (!scrollModeChosen) {
            scrollModeState.value = defaultScrollMode()
        }
    }
    fun updateReadAloudRate(value: Float) {
        readAloudRateState.floatValue = value
        store?.let { it.edit { putFloat(Keys.READ_ALOUD_RATE, value) } }
    }
    fun updateReadingTypeface(value: ReadingTypeface) {
        readingTypefaceState.value = value
        store?.let { it.edit { putString(Keys.READING_TYPEFACE, value.name) } }
    }
    fun updateReadingLineSpacing(value: ReadingLineSpacing) {
        readingLineSpacingState.value = value
        store?.let { it.edit { putString(Keys.READING_LINE_SPACING, value.name) } }
    }
    fun updateThemeColumnWanted(value: Boolean) {
        storedThemeColumnWantedState.value = value
        store?.let {
            it.edit {
                putBoolean(Keys.THEME_COLUMN, value)
            }
        }
    }
    fun updateManuscriptColumnWanted(value: Boolean) {
        manuscriptColumnWantedState.value = value
        store?.let {
            it.edit {
                putBoolean(Keys.MANUSCRIPT_COLUMN, value)
            }
        }
    }
    fun updateManuscript(
        uri: String?,
        name: String?,
    ) {
        manuscriptUriState.value = uri
        manuscriptNameState.value = name
        store?.let {
            it.edit {
                // A null uri or name removes its key instead of storing a placeholder, so init
                // reads it back as null.
                uri?.let { u -> putString(Keys.MANUSCRIPT_URI, u) } ?: remove(Keys.MANUSCRIPT_URI)
                name?.let { n -> putString(Keys.MANUSCRIPT_NAME, n) } ?: remove(Keys.MANUSCRIPT_NAME)
            }
        }
    }
    fun updateCitationKeyForm(value: CitationKeyForm) {
        citationKeyFormState.value = value
        store?.let { it.edit { putString(Keys.CITATION_KEY_FORM, value.name) } }
    }

    /** Persist the default citation style by its id. */
    fun updateCitationStyle(value: CitationStyle) {
        citationStyleState.value = value
        store?.let { it.edit { putString(Keys.CITATION_STYLE, value.id) } }
    }
    fun updateCitationKeepKeysInMarkdown(value: Boolean) {
        citationKeepKeysInMarkdownState.value = value
        store?.let { it.edit { putBoolean(Keys.CITATION_KEEP_KEYS, value) } }
    }

    /** Persist the figure-capture DPI. A value outside [FIGURE_DPI_CHOICES]
     *  falls back to the default. */
    fun updateFigureDpi(dpi: Int) {
        // Anything outside the list falls back to the default; for example 200 is stored as 300
        // and 600 is kept.
        val safe = if (dpi in FIGURE_DPI_CHOICES) dpi else DEFAULT_FIGURE_DPI
        figureDpiState.value = safe
        store?.let { it.edit { putInt(Keys.FIGURE_DPI, safe) } }
    }
    fun updateReadingAppearance(value: Appearance) {
        if (value != readingAppearanceState.value) {
            Analytics.settingChanged(
                Analytics.Setting.READING_THEME,
                value.name.lowercase(),
            )
        }
        readingAppearanceState.value = value
        store?.let { it.edit { putString(Keys.READING_APPEARANCE, value.name) } }
    }

    /** Set the global theme. Persists + re-renders. */
    fun updateAppearance(value: Appearance) {
        if (value != appearanceState.value) {
            Analytics.settingChanged(
                Analytics.Setting.APPEARANCE,
                value.name.lowercase(),
            )
        }
        appearanceState.value = value
        store?.let { it.edit { putString(Keys.APPEARANCE, value.name) } }
    }

    /** Mark the first-run setup as complete. */
    fun markOnboardingDone() {
        onboardingDoneState.value = true
        store?.let { it.edit { putBoolean(Keys.ONBOARDING_DONE, true) } }
    }

    val welcomeLeftOpen: Boolean get() = welcomeLeftOpenState.value

    /** Persisted only when the value actually changes. */
    fun updateWelcomeLeftOpen(value: Boolean) {
        // A repeated value returns early, so no write and no recomposition happen.
        if (value == welcomeLeftOpenState.value) return
        welcomeLeftOpenState.value = value
        store?.let { it.edit { putBoolean(Keys.WELCOME_LEFT_OPEN, value) } }
    }
    fun updateDarkPdfPages(value: Boolean) {
        if (value != darkPdfPagesState.value) {
            Analytics.settingChanged(
                Analytics.Setting.PDF_DARK,
                value,
            )
        }
        darkPdfPagesState.value = value
        store?.let { it.edit { putBoolean(Keys.DARK_PDF_PAGES, value) } }
    }
    fun updatePageColor(value: PageColor) {
        if (value != pageColorState.value) {
            // Reported only when the colour actually changes and a change word exists.
            val word = value.changeWord(pageColorState.value)
            if (word != null) {
                Analytics.settingChanged(
                    Analytics.Setting.PAGE_COLOR,
                    word,
                )
            }
            // State and store change only when the colour differs; a repeated value writes
            // nothing.
            pageColorState.value = value
            store?.let { it.edit { putString(Keys.PAGE_COLOR, value.rawValue) } }
        }
    }
    fun updatePenWidthPt(value: Float) {
        penWidthPtState.floatValue = value
        store?.let {
            it.edit {
                putFloat(
                    Keys.PEN_WIDTH_PT,
                    value
                )
            }
        }
    }
    // `null` = no colour slot; stored by colour name, retiring the old index key.
    fun updatePenPaletteIndex(value: Int?) {
        penPaletteIndexState.value = value
        store?.let {
            // The name replaces the index key in the same edit, so a later init never falls back
            // to the legacy index.
            it.edit { putString(Keys.PEN_PALETTE_COLOR, penPaletteName(value)).remove(Keys.PEN_PALETTE_INDEX) }
        }
    }
    fun updateSidebarTab(value: ReaderController.SidebarTab) {
        sidebarTabState.value = value
        store?.let { it.edit { putString(Keys.SIDEBAR_TAB, value.name) } }
    }

    /** Reading mode text-size multiplier. */
    fun updateReadingTextScale(value: Float) {
        // Both scales are reduced to bands first. A move inside one band, such as a small slider
        // step, is persisted but not reported.
        if (Analytics.fontSizeBand(value) != Analytics.fontSizeBand(readingTextScaleState.floatValue)) {
            // Reported only when the size band changes, never the raw scale.
            Analytics.settingChanged(
                Analytics.Setting.READING_FONT_SIZE,
                Analytics.fontSizeBand(value),
            )
        }
        readingTextScaleState.floatValue = value
        store?.let { it.edit { putFloat(Keys.READING_TEXT_SCALE, value) } }
    }

    /**
     * Per-install UUID, minted lazily and persisted in the main prefs file.
     * "unknown" before [init].
     */
    val installId: String
        get() {
            // Minted on first read after init and stored with an asynchronous apply; later reads
            // return the stored value.
            val p = store ?: return "unknown"
            p.getString(Keys.INSTALL_ID, null)?.let { return it }
            val fresh = UUID.randomUUID().toString()
            p.edit { putString(Keys.INSTALL_ID, fresh) }
            return fresh
        }

    /**
     * The analytics id, kept in the separate [ANALYTICS_FILE] prefs file.
     * "unknown" before [init].
     */
    val analyticsId: String
        get() {
            // The analytics id lives in its own prefs file, so snapshot() never sees it. A
            // wrong-typed stored value reads as null and is passed on to readOrMint.
            val p = analyticsStore ?: return "unknown"
            return AnalyticsId.readOrMint(
                { runCatching { p.getString(Keys.ANALYTICS_ID, null) }.getOrNull() },
                { minted -> p.edit { putString(Keys.ANALYTICS_ID, minted) } },
            )
        }

    /** Persisted reading position for [docKey]; 0 = none stored. */
    fun lastPage(docKey: String): Int = store?.getInt("${Keys.LAST_PAGE_PREFIX}$docKey", 0) ?: 0
    /**
     * No guard on the page value; lastPage reads a missing key as 0.
     */
    fun updateLastPage(
        docKey: String,
        page: Int,
    ) {
        store?.let { it.edit { putInt("${Keys.LAST_PAGE_PREFIX}$docKey", page) } }
    }
    /** Reading/PDF split mode flag, default off. */
    val readingModeSplitPDF: Boolean get() = readingModeSplitPDFState.value

    fun updateReadingModeSplitPDF(value: Boolean) {
        readingModeSplitPDFState.value = value
        store?.let { it.edit { putBoolean(Keys.READING_SPLIT_PDF, value) } }
    }
    /** The page Reading mode last left off at for [fileId], or null if none
     *  was stored. */
    fun readingModeResumePage(fileId: String): Int? {
        val p = store ?: return null
        // A missing key reads as 0, and anything not above 0 maps to null; for example 0 gives
        // null and 12 gives 12.
        val v = p.getInt("${Keys.READING_RESUME_PAGE_PREFIX}$fileId", 0)
        return if (v > 0) v else null
    }

    /** One-shot flag for the reading-ink layout notice; true before [init]. */
    val readingInkLayoutNoticeSeen: Boolean
        get() = store?.getBoolean(Keys.READING_INK_LAYOUT_NOTICE_SEEN, false) ?: true

    fun markReadingInkLayoutNoticeSeen() {
        store?.edit { putBoolean(Keys.READING_INK_LAYOUT_NOTICE_SEEN, true) }
    }

    /** The per-document remembered open mode, or null when none is stored. */
    fun lastOpenReading(fileId: String): Boolean? =
        when (store?.getString("${Keys.LAST_OPEN_MODE_PREFIX}$fileId", null)) {
            "reading" -> true
            "pdf" -> false
            else -> null
        }

    /** Remember how this document was last opened. An empty id is a no-op. */
    fun saveLastOpenMode(fileId: String, reading: Boolean) {
        // An empty id would produce a bare prefix key shared by every such call, so it is skipped.
        if (fileId.isEmpty()) return
        store?.let { it.edit { putString("${Keys.LAST_OPEN_MODE_PREFIX}$fileId", if (reading) "reading" else "pdf") } }
    }

    /** Drop every per-document remembered open mode. */
    private fun clearLastOpenModes() {
        val p = store ?: return
        // Scans every stored key for the prefix. Returning on an empty match avoids opening an
        // edit with nothing to remove.
        val stale = p.all.keys.filter { it.startsWith(Keys.LAST_OPEN_MODE_PREFIX) }
        if (stale.isEmpty()) return
        p.edit { stale.forEach { remove(it) } }
    }

    /** Drop the per-document entries (see [documentKeys]) of the given files. */
    fun forgetDocuments(fileIds: Collection<String>) {
        // An empty list returns before an editor is opened.
        if (fileIds.isEmpty()) return
        val p = store ?: return
        p.edit {
            fileIds.flatMap { documentKeys(it) }.forEach { remove(it) }
        }
    }

    // The keys touching one document: last page, reading-mode page and last-open mode.
    internal fun documentKeys(fileId: String): List<String> =
        listOf("${Keys.LAST_PAGE_PREFIX}$fileId.pdf", "${Keys.READING_RESUME_PAGE_PREFIX}$fileId", "${Keys.LAST_OPEN_MODE_PREFIX}$fileId")

    fun updateReadingModeResumePage(
        fileId: String,
        page: Int,
    ) {
        // Only positive pages are written, so any stored value is above 0. readingModeResumePage
        // relies on this to treat 0 as none.
        if (fileId.isEmpty()) return
        if (page > 0) {
            store?.let {
                it.edit {
                    putInt("${Keys.READING_RESUME_PAGE_PREFIX}$fileId", page)
                }
            }
        }
    }

    fun init(context: Context) {
        // Idempotent: a second call keeps the first context's stores and does not reload state
        // over in-memory changes.
        if (store != null) return
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        store = p
        analyticsStore = context.getSharedPreferences(ANALYTICS_FILE, Context.MODE_PRIVATE)
        // An unknown or wrong-typed stored name makes valueOf or getString throw. runCatching
        // turns that into the SYSTEM default instead of failing init.
        appearanceState.value = runCatching { p.getString(Keys.APPEARANCE, null)?.let { Appearance.valueOf(it) } }.getOrNull() ?: Appearance.SYSTEM
        darkPdfPagesState.value = p.getBoolean(Keys.DARK_PDF_PAGES, false)
        pageColorState.value = PageColor.fromRaw(runCatching { p.getString(Keys.PAGE_COLOR, null) }.getOrNull())
        readingTranslationTargetState.value = p.getString(Keys.READING_TRANSLATION_TARGET, null)
        readingTranslationOnState.value = p.getBoolean(Keys.READING_TRANSLATION_ON, true)
        translationPrefetchOpenDocumentState.value = p.getBoolean(Keys.TRANSLATION_PREFETCH_OPEN, true)
        remoteTranslationAwayState.value = p.getBoolean(Keys.REMOTE_TRANSLATION_AWAY, false)
        // An absent value means the setup has not been completed.
        onboardingDoneState.value = p.getBoolean(Keys.ONBOARDING_DONE, false)
        welcomeLeftOpenState.value = p.getBoolean(Keys.WELCOME_LEFT_OPEN, false)
        acceptedTermsVersionState.value = LegalTerms.read(p)
        analyticsSharingState.value = p.getBoolean(Keys.ANALYTICS_SHARING, true)
        penWidthPtState.floatValue = p.getFloat(Keys.PEN_WIDTH_PT, 2f)
        // Prefer the stable colour name; translate a legacy index once, then
        // write through the name and retire the old key.
        penPaletteIndexState.value = penPaletteSlot(p.getString(Keys.PEN_PALETTE_COLOR, null), p.getInt(Keys.PEN_PALETTE_INDEX, -1))
        // One-time migration: runs only when a legacy index exists and no colour name does. It
        // writes the resolved name and drops the index key in one edit, so it cannot run twice.
        if (!p.contains(Keys.PEN_PALETTE_COLOR) && p.contains(Keys.PEN_PALETTE_INDEX)) {
            p.edit { putString(Keys.PEN_PALETTE_COLOR, penPaletteName(penPaletteIndexState.value)).remove(Keys.PEN_PALETTE_INDEX) }
        }
        sidebarTabState.value = runCatching { p.getString(Keys.SIDEBAR_TAB, null)?.let { ReaderController.SidebarTab.valueOf(it) } }.getOrNull() ?: ReaderController.SidebarTab.THUMBNAILS
        readingTextScaleState.floatValue = p.getFloat(Keys.READING_TEXT_SCALE, 1f)
        readingAppearanceState.value = runCatching { p.getString(Keys.READING_APPEARANCE, null)?.let { Appearance.valueOf(it) } }.getOrNull() ?: Appearance.SYSTEM
        readAloudRateState.floatValue = p.getFloat(Keys.READ_ALOUD_RATE, 1f)
        readingTypefaceState.value = runCatching { p.getString(Keys.READING_TYPEFACE, null)?.let { ReadingTypeface.valueOf(it) } }.getOrNull() ?: ReadingTypeface.STANDARD
        readingLineSpacingState.value = runCatching { p.getString(Keys.READING_LINE_SPACING, null)?.let { ReadingLineSpacing.valueOf(it) } }.getOrNull() ?: ReadingLineSpacing.STANDARD
        citationKeyFormState.value = runCatching { p.getString(Keys.CITATION_KEY_FORM, null)?.let { CitationKeyForm.valueOf(it) } }.getOrNull() ?: CitationKeyForm.PANDOC
        citationStyleState.value = CitationStyle.fromId(
            runCatching { p.getString(Keys.CITATION_STYLE, null) }.getOrNull()
        ) ?: CitationStyle.DEFAULT
        // getBoolean throws ClassCastException if the key holds another type; runCatching falls
        // back to false.
        citationKeepKeysInMarkdownState.value = runCatching { p.getBoolean(Keys.CITATION_KEEP_KEYS, false) }.getOrDefault(false)
        storedThemeColumnWantedState.value = p.booleanOrNull(Keys.THEME_COLUMN)
        storedToolRailShownCompactState.value = p.booleanOrNull(Keys.TOOL_RAIL_SHOWN_COMPACT)
        storedToolRailShownRegularState.value = p.booleanOrNull(Keys.TOOL_RAIL_SHOWN_REGULAR)
        // The role choice is read before the toolbar override is decoded, since the factory it
        // decodes against depends on the resolved role.
        deviceRoleChoiceState.value = DeviceRoleChoice.fromRawValue(
            runCatching { p.getString(Keys.DEVICE_ROLE, null) }.getOrNull()
        )
        roleLayoutAppliedState.value = p.getBoolean(Keys.ROLE_LAYOUT_APPLIED, false)
        manuscriptColumnWantedState.value = p.getBoolean(Keys.MANUSCRIPT_COLUMN, false)
        manuscriptUriState.value = runCatching { p.getString(Keys.MANUSCRIPT_URI, null) }.getOrNull()
        manuscriptNameState.value = runCatching { p.getString(Keys.MANUSCRIPT_NAME, null) }.getOrNull()
        // Clamp to the allowlist so a bad stored value falls back to the default.
        val storedDpi = runCatching { p.getInt(Keys.FIGURE_DPI, DEFAULT_FIGURE_DPI) }.getOrDefault(DEFAULT_FIGURE_DPI)
        // For example, a stored 72 becomes 300.
        figureDpiState.intValue = if (storedDpi in FIGURE_DPI_CHOICES) storedDpi else DEFAULT_FIGURE_DPI
        readingModeSplitPDFState.value = p.getBoolean(Keys.READING_SPLIT_PDF, false)
        inkEnabledState.value = p.getBoolean(Keys.INK_ENABLED, true)
        defaultOpenReadingState.value = p.getBoolean(Keys.DEFAULT_OPEN_READING, false)
        defaultDualPaneState.value = p.getBoolean(Keys.DEFAULT_DUAL_PANE, false)
        shelfCardActivationState.value =
            runCatching {
                p.getString(Keys.SHELF_CARD_ACTIVATION, null)?.let { ShelfCardActivation.valueOf(it) }
            }.getOrNull() ?: ShelfCardActivation.ACTIVE_PANE
        leftHandedState.value = p.getBoolean(Keys.LEFT_HANDED, false)
        readingCleanScreenState.value = p.getBoolean(Keys.READING_CLEAN_SCREEN, false)
        splitRestoreState.value = SplitRestore.fromRawValue(
            runCatching { p.getString(Keys.SPLIT_RESTORE, null) }.getOrNull()
        )
        readingSplitSwappedState.value = runCatching { p.getBoolean(Keys.READING_SPLIT_SWAPPED, false) }.getOrDefault(false)
        readerSectionOrderState.value =
            runCatching { p.getString(Keys.READER_SECTION_ORDER, null) }.getOrNull()
        inkSyncEnabledState.value = p.getBoolean(Keys.INK_SYNC_ENABLED, true)
        trialRemindersState.value = p.getBoolean(Keys.TRIAL_REMINDERS, true)
        translationShareUploadConsentState.value =
            if (p.contains(Keys.TRANSLATION_SHARE_CONSENT)) {
                p.getBoolean(Keys.TRANSLATION_SHARE_CONSENT, false)
            } else {
                null
            }
        stylusOnlyInkState.value = p.getBoolean(Keys.STYLUS_ONLY_INK, false)
        stylusButtonActionState.value =
            runCatching { p.getString(Keys.STYLUS_BUTTON, null)?.let { StylusButtonAction.valueOf(it) } }.getOrNull()
                ?: StylusButtonAction.TOGGLE_ERASER
        findStickyOnlyState.value = p.getBoolean(Keys.FIND_STICKY_ONLY, false)
        findTintColorState.value = p.enumOr(Keys.FIND_TINT_COLOR, FindTintColor.RED)
        handwritingSearchEnabledState.value = p.getBoolean(Keys.HANDWRITING_SEARCH, true)
        stickyPanelMultiOpenState.value = p.getBoolean(Keys.STICKY_PANEL_MULTI_OPEN, false)
        // The "" default together with the elvis keeps the template non-null; "" means the locale
        // default.
        renameTemplateState.value = p.getString(Keys.RENAME_TEMPLATE, "") ?: ""
        renameNetworkLookupState.value = p.getBoolean(Keys.RENAME_NETWORK_LOOKUP, true)
        renameAsciiOnlyState.value = p.getBoolean(Keys.RENAME_ASCII_ONLY, false)
        // WatchFolderMode.fromRawValue receives null when the key is absent.
        watchFolderModeState.value =
            WatchFolderMode.fromRawValue(
                p.getString(
                    Keys.WATCH_FOLDER_MODE,
                    null
                )
            )
        keyMapState.value = KeyMap.decode(runCatching { p.getString(Keys.KEY_BINDINGS, null) }.getOrNull())
        // Names that no longer match a HideOption are dropped. A stored empty set gives an empty
        // scope, while a missing key keeps the default of all three.
        p.getStringSet(Keys.HIDE_SCOPE, null)?.let { set ->
            hideScopeState.value =
                set.mapNotNull { runCatching { ReaderController.HideOption.valueOf(it) }.getOrNull() }.toSet()
        }
        // The device class must be detected before einkOptimized is resolved, since an install
        // with no stored E-Ink flag falls back to whether the class is E_INK.
        deviceClassState.value = DeviceProfile.detect(context)
        // The contains check separates "never set" from "set to false". Only a missing key takes
        // the device-class default, so turning E-Ink off on an E-Ink device sticks.
        einkOptimizedState.value =
            if (p.contains(Keys.EINK_OPTIMIZED)) {
                p.getBoolean(Keys.EINK_OPTIMIZED, false)
            } else {
                deviceClassState.value == DeviceClass.E_INK
            }
        // A stored override is decoded against the role factory.
        storedToolbarLayoutState.value =
            if (p.contains(Keys.TOOLBAR_ORDER) || p.contains(Keys.TOOLBAR_ENABLED)) {
                // roleToolbarFactory reads deviceRole and einkOptimized, so both must already be
                // loaded here; the role choice is read earlier in init.
                ReaderToolbarLayout.decode(
                    p.getString(Keys.TOOLBAR_ORDER, null),
                    p.getStringSet(Keys.TOOLBAR_ENABLED, null),
                    roleToolbarFactory()
                )
            } else {
                null
            }
        // Runs only after the stored toolbar override and theme-column choice are loaded, because
        // it checks them for null. Moving it earlier would overwrite a user's saved toolbar with
        // the factory layout.
        freezeLayoutOfAnEarlierInstall(p)
        // Scroll mode is resolved last because its default depends on einkOptimized, which is set
        // a few lines above. A stored mode counts as a deliberate choice, so a later E-Ink toggle
        // leaves it alone.
        val storedScroll = runCatching { p.getString(Keys.SCROLL_MODE, null)?.let { ScrollMode.valueOf(it) } }.getOrNull()
        scrollModeChosen = storedScroll != null
        scrollModeState.value = storedScroll ?: defaultScrollMode()
    }

    private object Keys {
        const val INSTALL_ID = "installId"
        const val HANDWRITING_SEARCH = "scholar.handwritingSearchEnabled"
        const val ANALYTICS_SHARING = "analyticsSharing"
        const val APPEARANCE = "appearance"
        const val DARK_PDF_PAGES = "darkPdfPages"
        const val PAGE_COLOR = "pageColor"
        const val READING_TRANSLATION_TARGET = "readingTranslationTarget"
        const val READING_TRANSLATION_ON = "readingTranslationOn"
        const val TRANSLATION_PREFETCH_OPEN = "translationPrefetchOpenDocument"
        const val REMOTE_TRANSLATION_AWAY = "remoteTranslationAway"
        const val ONBOARDING_DONE = "onboardingDone"
        const val WELCOME_LEFT_OPEN = "onboardingWelcomeLeftOpen"
        const val PEN_PALETTE_COLOR = "penPaletteColor"
        const val PEN_PALETTE_INDEX = "penPaletteIndex"
        const val PEN_WIDTH_PT = "penWidthPt"
        const val SIDEBAR_TAB = "sidebarTab"
        const val READING_TEXT_SCALE = "readingTextScale"
        const val READ_ALOUD_RATE = "readAloudRate"
        const val READING_APPEARANCE = "readingAppearance"
        const val READING_TYPEFACE = "readingTypeface"
        const val READING_LINE_SPACING = "readingLineSpacing"
        const val CITATION_KEY_FORM = "citationKeyForm"
        const val CITATION_STYLE = "bradania.citationStyle"
        const val CITATION_KEEP_KEYS = "bradania.citationKeepKeysInMarkdown"
        const val THEME_COLUMN = "scholar.readerThemeColumnVisible"
        const val DEVICE_ROLE = "scholar.deviceRole"
        // Set by applyRoleLayout.
        const val ROLE_LAYOUT_APPLIED = "roleLayoutApplied"
        const val TOOL_RAIL_SHOWN_COMPACT = "scholar.readerToolRailShown.compact"
        const val TOOL_RAIL_SHOWN_REGULAR = "scholar.readerToolRailShown.regular"
        const val MANUSCRIPT_COLUMN = "scholar.readerManuscriptColumnVisible"
        const val MANUSCRIPT_URI = "scholar.manuscript.uri"
        const val MANUSCRIPT_NAME = "scholar.manuscript.name"
        const val FIGURE_DPI = "bradania.figureDpi"
        const val READING_SPLIT_PDF = "scholar.readingModeSplitPDF"
        const val READING_SPLIT_SWAPPED = "scholar.split.readingPDF.swapped"
        const val LAST_PAGE_PREFIX = "lastPage."
        const val READING_RESUME_PAGE_PREFIX = "scholar.readingModeResumePage."
        // Per-document remembered open mode ("reading"/"pdf"); cleared via
        // forgetDocuments.
        const val LAST_OPEN_MODE_PREFIX = "scholar.lastOpenMode."
        const val READING_INK_LAYOUT_NOTICE_SEEN = "scholar.onboarding.readingInkLayoutNoticeSeen"
        /**
         * snapshotOf filters on these prefixes. A new per-document prefix must be added here or
         * its entries leak into snapshots.
         */
        val PER_DOCUMENT_PREFIXES =
            listOf(
                LAST_PAGE_PREFIX,
                READING_RESUME_PAGE_PREFIX,
                LAST_OPEN_MODE_PREFIX
            )
        const val DEFAULT_OPEN_READING = "defaultOpenReading"
        const val DEFAULT_DUAL_PANE = "defaultDualPane"
        const val SHELF_CARD_ACTIVATION = "shelfCardActivation"
        const val LEFT_HANDED = "leftHanded"
        const val READING_CLEAN_SCREEN = "readingCleanScreen"
        const val SPLIT_RESTORE = "scholar.dualPaneRestoreMode"
        const val READER_SECTION_ORDER = "scholar.reader.sectionOrder"
        const val INK_SYNC_ENABLED = "inkSyncEnabled"
        const val TRIAL_REMINDERS = "bradania.trialReminders.enabled"
        const val TRANSLATION_SHARE_CONSENT = "translationShareUploadConsent"
        const val INK_ENABLED = "inkEnabled"
        const val HIDE_SCOPE = "hideScope"
        const val TOOLBAR_ORDER = "toolbarOrder"
        const val TOOLBAR_ENABLED = "toolbarEnabled"
        const val FIND_STICKY_ONLY = "findStickyOnly"
        const val EINK_OPTIMIZED = "einkOptimized"
        const val KEY_BINDINGS = "keyBindings"
        const val FIND_TINT_COLOR = "findTintColor"
        const val SCROLL_MODE = "scrollMode"
        const val STICKY_PANEL_MULTI_OPEN = "stickyPanelMultiOpen"
        const val STYLUS_ONLY_INK = "stylusOnlyInk"
        const val STYLUS_BUTTON = "stylusButton"
        const val RENAME_TEMPLATE = "bradania.rename.template"
        // Watch-folder mode, stored by raw value.
        const val WATCH_FOLDER_MODE = "bradania.watchFolder.mode"
        const val RENAME_NETWORK_LOOKUP = "bradania.rename.networkLookup"
        const val RENAME_ASCII_ONLY = "bradania.rename.asciiOnly"
        // Layout-defaults migration marker, written by freezeLayoutOfAnEarlierInstall.
        const val LAYOUT_DEFAULTS_VERSION = "layoutDefaultsVersion"

        const val ANALYTICS_ID = "analyticsId"
    }
}

/**
 * The contains check keeps "absent" (null, meaning follow the default) apart from a stored false.
 * A value of another type also gives null instead of throwing.
 */
private fun SharedPreferences.booleanOrNull(key: String): Boolean? = if (contains(key)) runCatching { getBoolean(key, false) }.getOrNull() else null

/** Reads an enum from its stored `name`, returning null when absent or unrecognized. */
private inline fun <reified E : Enum<E>> SharedPreferences.enumOrNull(key: String): E? =
    runCatching { getString(key, null)?.let { enumValueOf<E>(it) } }.getOrNull()

/** Reads an enum from its stored `name`, falling back to [fallback] when absent or unrecognized. */
private inline fun <reified E : Enum<E>> SharedPreferences.enumOr(key: String, fallback: E): E =
    enumOrNull<E>(key) ?: fallback
