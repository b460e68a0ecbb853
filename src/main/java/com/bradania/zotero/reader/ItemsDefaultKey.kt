/*
 * Key function that returns null for every item.
 */
package com.bradania.zotero.reader

private fun ItemsDefaultKey(i: Any): Any? = null
