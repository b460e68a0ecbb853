package com.bradania.zotero.translation

/** Loads the contents stored under [key] together with those under [systemKey];
 * the second falls back to [ParagraphTranslationStore.Contents.EMPTY] when there
 * is no system key or nothing is stored under it. */
internal suspend fun ParagraphTranslationStore.bindContents(
  key: ParagraphTranslationStore.Key,
  systemKey: ParagraphTranslationStore.Key?,
): Pair<ParagraphTranslationStore.Contents, ParagraphTranslationStore.Contents> =
  load(key) to (systemKey?.let { load(it) } ?: ParagraphTranslationStore.Contents.EMPTY)
