package com.bradania.zotero.companion

import com.bradania.zotero.export.NotesFolderDisk

/**
 * Moves theme files from the app folder into a target themes folder.
 */
internal object ThemesAdoption {
    /** Result of placing one app-default file into the target folder. */
    sealed interface Placement {
        data class Placed(val name: String) : Placement

        /** An identical file (same bytes) already sits there under [name]. */
        data class AlreadyThere(val name: String) : Placement
        object Failed : Placement
    }

    /**
     * Place [bytes] into [folder] under [name] when free, else under the first free
     * `stem-2.ext`, `stem-3.ext`, … sibling. A taken name holding identical bytes is
     * [Placement.AlreadyThere]; an unlistable folder or a failed create is [Placement.Failed].
     */
    fun place(bytes: ByteArray, name: String, folder: NotesFolderDisk): Placement {
        val stem = ThemeTemplate.titleOf(name)
        val extension = name.substringAfterLast('.', "")
        val taken = folder.list()?.map { it.name.lowercase() }?.toSet() ?: return Placement.Failed
        var candidate = name
        var n = 2
        while (candidate.lowercase() in taken) {
            val existing = folder.read(candidate)
            if (existing != null && existing.contentEquals(bytes)) return Placement.AlreadyThere(folder.entry(candidate)?.name ?: candidate)
            candidate = "$stem-$n.$extension"
            n++
        }
        return if (folder.create(candidate, bytes)) Placement.Placed(candidate) else Placement.Failed
    }

    /**
     * Move every theme file sitting in [app] into [target]: place each (see [place]), and only
     * then delete it from the app folder, carrying its remembered settings in [memory] to the name
     * it actually landed under. Returns how many files were moved; a failed read, place or delete
     * leaves that file in place.
     */
    fun moveAppThemes(app: NotesFolderDisk, target: NotesFolderDisk, memory: ThemeMemory): Int {
        val candidates = app.list().orEmpty().filter { !it.isFolder && ThemeTemplate.isThemeFile(it.name) }
        var moved = 0
        for (entry in candidates) {
            val bytes = app.read(entry.name) ?: continue
            val landed = when (val placement = place(bytes, entry.name, target)) {
                is Placement.Placed -> placement.name
                is Placement.AlreadyThere -> placement.name
                Placement.Failed -> continue
            }
            if (!app.delete(entry.name)) continue
            moved++
            carry(memory, entry.name, landed)
        }
        return moved
    }

    /** Copies the per-theme settings of [from] to [to] where [to] has none, and moves a "current"
     *  pointer at [from] over to the chosen one. */
    private fun carry(memory: ThemeMemory, from: String, to: String) {
        if (from != to) {
            for (base in listOf("themes.target.") + ResearchThemesStore.FOLLOWING_KEYS) {
                val value = memory.get(base + from) ?: continue
                if (memory.get(base + to) == null) memory.set(base + to, value)
            }
        }
        if (memory.get("themes.current") == from) {
            if (memory.get("themes.current.chosen") == null) memory.set("themes.current.chosen", to)
            memory.set("themes.current", null)
        }
    }
}
