package com.bradania.zotero.ai

/** One load of the card. */
internal class Loaded(val card: PaperCardSidecar.SidecarCard?)
