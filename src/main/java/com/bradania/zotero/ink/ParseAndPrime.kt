package com.bradania.zotero.ink

// Parses the loaded bytes and returns the primed result.
internal fun ByteArray.parseAndPrime(): InkDocModel.Parsed = InkDocModel.Parsed(this).prime()
