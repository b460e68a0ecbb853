/*
 * Holds one piece of acknowledgment text, where a null url marks plain text.
 */
package com.bradania.zotero.onboarding

internal data class LegalRun(val text: String, val url: String? = null)
