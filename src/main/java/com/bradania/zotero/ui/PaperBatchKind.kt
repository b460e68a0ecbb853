package com.bradania.zotero.ui

/** 成批动作的种类 */
enum class PaperBatchKind { FIGURES, SECTIONS, CARDS }
