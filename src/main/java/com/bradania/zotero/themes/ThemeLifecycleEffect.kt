package com.bradania.zotero.themes

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing to undo on pause or dispose.
internal fun LifecycleResumePauseEffectScope.onThemeLifecyclePauseOrDispose(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
