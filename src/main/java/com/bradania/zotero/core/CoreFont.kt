/*
 * Immutable data class bundling a name, two Double measures and a fixed-pitch flag.
 */
package com.bradania.zotero.core

data class CoreFont(
    val name: String,
    val above: Double,
    val below: Double,
    val fixedPitch: Boolean,
)
