package com.bradania.zotero.ai

/** One load of the card. */
private class Loaded(val card: PaperCardSidecar.SidecarCard?)
