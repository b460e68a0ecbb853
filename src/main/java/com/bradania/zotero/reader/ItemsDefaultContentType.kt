/*
 * Content-type function that returns null for every item.
 */
package com.bradania.zotero.reader

private fun ItemsDefaultContentType(i: Any): Any? = null
