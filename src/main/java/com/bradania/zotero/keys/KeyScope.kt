package com.bradania.zotero.keys

/**
 * File: com.bradania.zotero.keys.KeyScope.kt
 * Description: Where a shortcut applies — every action belongs to one of these scopes, which
 * are groups of commands sharing a front.
 * Jobs: Name the rebinding groups and hand out their label keys.
 */

/** The rebinding groups. */
enum class KeyScope(val labelKey: String) {
  /**
   * The label key names the app group, while the constant is WINDOW.
   */
  WINDOW("keys.group.app"),
  LIBRARY("keys.group.library"),
  PAPER("keys.group.paper"),
  READING("keys.group.reading"),
  THEME("keys.group.theme"),
}
