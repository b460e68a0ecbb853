package com.bradania.zotero.export

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.io.nameWithoutExtension

/** Title-derived file stem: title first, file stem as fallback. */
fun BatchPaper.exportStem(): String =
    safeStem(title.trim().ifEmpty { file.nameWithoutExtension })

/** New directory under [parent] named `<prefix>-<timestamp>-<8 random hex chars>`, colons turned into dashes. */
fun freshDirectory(parent: File, prefix: String, now: Instant = Instant.now()): File {
    // Truncating to seconds drops the fraction, and colons are not allowed in Windows file names.
    val stamp = now.truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString().replace(":", "-")
    // The random part keeps two exports started in the same second apart.
    return File(parent, "$prefix-$stamp-${UUID.randomUUID().toString().take(8)}")
}

/**
 * Results stay in paper order, so index i belongs to papers[i].
 */
fun uniqueStems(papers: List<BatchPaper>): List<String> = uniqueNames(papers.map { it.exportStem() })

/** De-duplicates names case-insensitively with a `-n` suffix in list order. */
fun uniqueNames(names: List<String>): List<String> {
    // Keys are lowercased because case-insensitive file systems treat "Paper" and "paper" as one
    // file.
    val seen = HashMap<String, Int>()
    val used = HashSet<String>()
    return names.map { base ->
        var n = (seen[base.lowercase()] ?: 0) + 1
        var name = if (n == 1) base else "$base-$n"
        while (!used.add(name.lowercase())) {
            n++
            name = "$base-$n"
        }
        seen[base.lowercase()] = n
        // Input ["A","a","A"] gives ["A","a-2","A-3"], and the first spelling keeps its own case.
        name
    }
}

/** Replaces characters not allowed in file names, collapses whitespace, drops trailing dots and keeps at most 80 characters. */
fun safeStem(title: String): String =
    title
        .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), " ")
        .replace(Regex("""\s+"""), " ")
        .trim()
        .trimEnd('.')
        .take(80)
        .trim()
        .ifEmpty { "paper" }
