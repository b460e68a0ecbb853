package com.bradania.zotero.companion

import com.bradania.zotero.reader.NoteSource
import kotlin.math.max
import kotlin.math.min

/**
 * Structural outline of a raw markdown note, parsed from its text.
 *
 * Every operation here returns a complete replacement text and touches only the
 * lines it moves or edits, so the rest of the file survives byte for byte.
 *
 * Blocks are addressed by a content hash, not by position: a move changes a
 * block's place but not its hash, so its id survives the re-parse that follows.
 */
class NoteOutline private constructor(
	/** The exact text this outline was parsed from. */
	val text: String,
	private val lines: List<String>,
	val sections: List<Section>,
) {
	/** One parsed unit. [id] is the kind's initial, a content hash and an occurrence counter. */
	data class Block(
		val id: String,
		val kind: Kind,
		/** Line range within [text], including the trailing marker line of a fragment. */
		val lines: IntRange,
		val body: String,
		/** Index of the marker comment line for a fragment, else null. */
		val markerLine: Int? = null,
		val source: NoteSource? = null,
		/** Parsed text of `> ` quote lines (citation stripped), if any. */
		val quote: String? = null,
		val citation: String? = null,
		val comment: String? = null,
	) {
		/** Opaque blocks cannot be moved or edited. */
		val movable: Boolean get() = kind != Kind.OPAQUE
	}

	data class Section(
		val id: String,
		val level: Int,
		val title: String,
		/** ATX heading line, null only for the pre-first-heading preamble. */
		val headingLine: Int?,
		/** Range the section owns: heading line up to the line before the next heading. */
		val lines: IntRange,
		val blocks: List<Block>,
	)

	enum class Kind { PARAGRAPH, FRAGMENT, FENCE, OPAQUE }

	val blocks: List<Block> get() = sections.flatMap { it.blocks }

	fun block(id: String): Block? = blocks.firstOrNull { it.id == id }

	fun section(id: String): Section? = sections.firstOrNull { it.id == id }

	fun sectionOf(blockId: String): Section? =
		sections.firstOrNull { section -> section.blocks.any { it.id == blockId } }

	fun sectionTitled(title: String): Section? =
		sections.firstOrNull { it.headingLine != null && it.title == title.trim() }

	/** First line of a block. */
	fun firstLine(blockId: String): Int? = block(blockId)?.lines?.first

	// --- block operations: each returns a complete new text, or null to bounce ---

	/**
	 * Move a block into [sectionId] at [index] (its slot among the blocks
	 * there). Null when the block is missing or opaque, or the section is missing.
	 */
	fun move(blockId: String, sectionId: String, index: Int): String? {
		val block = block(blockId)?.takeIf { it.movable } ?: return null
		val target = section(sectionId) ?: return null
		val extracted = removalRange(block)
		val rawAnchor = insertionAnchor(target, index.coerceIn(0, target.blocks.size))
		// Dropped on itself: byte-identical text, so the save becomes a no-op.
		if (rawAnchor in extracted.first..(extracted.last + 1) && rawAnchor >= block.lines.first) {
			return text
		}
		// The anchor names a line in the pre-move text; storage shrinks by the
		// extracted range once it's gone, so an anchor below it moves up.
		val anchor = if (rawAnchor <= extracted.first) rawAnchor else max(0, rawAnchor - (extracted.last - extracted.first + 1))
		val without = without(extracted)
		val insertAt = min(anchor, without.size)
		return insertAt(without, insertAt, blockLines(block)).joinToString("\n")
	}

	/**
	 * Step a block one slot in flat visible order: over the previous/next
	 * movable block in its section, or across a section seam once it reaches
	 * the section edge. Null at the extremes.
	 */
	fun step(blockId: String, delta: Int): String? {
		val section = sectionOf(blockId) ?: return null
		val movable = section.blocks.filter { it.movable }
		val position = movable.indexOfFirst { it.id == blockId }.takeIf { it >= 0 } ?: return null
		val neighborIndex = position + delta
		if (neighborIndex in movable.indices) {
			val neighbor = movable[neighborIndex]
			val rawIndex = section.blocks.indexOf(neighbor) + if (delta > 0) 1 else 0
			return move(blockId, section.id, rawIndex)
		}
		// Crossing a seam lands the block at the near edge of the next/previous section.
		val neighborSection = sections.getOrNull(sections.indexOf(section) + delta) ?: return null
		return move(blockId, neighborSection.id, if (delta > 0) 0 else neighborSection.blocks.size)
	}

	// --- section operations ---

	/**
	 * A heading section and the deeper sections under it. The preamble and
	 * level-1 headings have no subtree, so they report an empty list.
	 */
	fun subtree(sectionId: String): List<Section> {
		val start = sections.indexOfFirst { it.id == sectionId }
		val section = sections.getOrNull(start)?.takeIf { it.headingLine != null && it.level >= 2 }
			?: return emptyList()
		val sectionIndex = start
		val end = (sectionIndex + 1 until sections.size)
			.firstOrNull { sections[it].headingLine != null && sections[it].level <= section.level }
			?: sections.size
		return sections.subList(sectionIndex, end)
	}

	/**
	 * The section ids a subtree may be dropped before: headings from level 2
	 * down to its own level, outside the subtree, except the section it
	 * already precedes (a no-op). Null stands for the end of the note and is
	 * offered unless the subtree already sits last.
	 */
	fun sectionDropPlaces(sectionId: String): List<String?> {
		val own = subtree(sectionId)
		if (own.isEmpty()) return emptyList()
		val parentLevel = own.first().level
		val followedSibling = sections.getOrNull(sections.indexOf(own.first()) + own.size)
		val places = sections.filter {
			it.headingLine != null && it.level in 2..parentLevel &&
				it !in own && it != followedSibling
		}.map { it.id as String? }.toMutableList<String?>()
		if (followedSibling != null) places.add(null) // end of the note
		return places
	}

	/**
	 * Move a section subtree to sit directly before [beforeId] (null = end of
	 * the note's content).
	 */
	fun moveSection(sectionId: String, beforeId: String?): String? {
		val own = subtree(sectionId).takeIf { it.isNotEmpty() } ?: return null
		val followedSibling = sections.getOrNull(sections.indexOf(own.first()) + own.size)
		if (beforeId == followedSibling?.id) return text // no-op, save stays quiet
		if (beforeId !in sectionDropPlaces(sectionId)) return null

		val range = own.first().headingLine!!..trimTrailingBlank(own.first().headingLine!!, own.last().lines.last)
		val extracted = removalRange(range)
		// Storage shrinks once the extracted range is removed, so an anchor
		// below it moves up by that amount.
		val rawAnchor = beforeId?.let { section(it)?.headingLine } ?: contentEnd()
		val anchor = if (rawAnchor <= extracted.first) rawAnchor
			else max(0, rawAnchor - (extracted.last - extracted.first + 1))
		val without = without(extracted)
		return insertAt(without, min(anchor, without.size), lines.subList(range.first, range.last + 1)).joinToString("\n")
	}

	/**
	 * Step a subtree one slot among its same-level siblings: up before the
	 * previous sibling, down past the next sibling's subtree. Null when there
	 * is no such sibling.
	 */
	fun stepSection(sectionId: String, delta: Int): String? {
		val own = subtree(sectionId).takeIf { it.isNotEmpty() } ?: return null
		val head = own.first()
		val indexOfHead = sections.indexOf(head)
		if (delta < 0) {
			var neighbor = indexOfHead - 1
			while (neighbor > -1) {
				val candidate = sections[neighbor]
				if (candidate.headingLine != null) {
					if (candidate.level < head.level) return null // already first under its parent
					if (candidate.level == head.level) return moveSection(sectionId, candidate.id)
				}
				neighbor -= 1
			}
			return null
		}
		// Down: before whatever follows the next sibling's subtree.
		val nextSibling = sections.getOrNull(indexOfHead + own.size)?.takeIf {
			it.headingLine != null && it.level == head.level
		} ?: return null
		val beyond = sections.getOrNull(sections.indexOf(nextSibling) + subtree(nextSibling.id).size)
		return moveSection(sectionId, beyond?.id)
	}

	/** New heading line after a given section, or after the note's last content. */
	fun insertHeading(afterSectionId: String?, level: Int, title: String): String? {
		val section = afterSectionId?.let { section(it) }
		val at = section?.let { it.lines.last + 1 } ?: contentEnd()
		val heading = headingLine(level.coerceIn(1, 6), title)
		return insertAt(lines, at.coerceAtMost(lines.size), listOf(heading)).joinToString("\n")
	}

	/** Relabel a section's heading in place, keeping its level and position. */
	fun renameHeading(sectionId: String, title: String): String? {
		val heading = section(sectionId)?.headingLine ?: return null
		return lines.toMutableList().let {
			it[heading] = headingLine(section(sectionId)!!.level, title)
			it.joinToString("\n")
		}
	}

	// --- editor-facing operations ---

	/** Drop a block together with the blank lines separating it. */
	fun deleteBlock(blockId: String): String? {
		val block = block(blockId)?.takeIf { it.movable } ?: return null
		return without(removalRange(block)).joinToString("\n")
	}

	/** Replace a block's lines with [body], keeping a fragment's marker line after it. */
	fun replaceBody(blockId: String, body: String): String? {
		val block = block(blockId)?.takeIf { it.movable } ?: return null
		val edited = lines.toMutableList()
		// The marker line is part of the replaced range; capture it first and
		// append it again after the new body.
		val marker = block.markerLine?.let { lines[it] }
		val replacement = body.trimEnd().split("\n")
			.let { if (marker != null) it + marker else it }
		edited.subList(block.lines.first, block.lines.last + 1).clear()
		edited.addAll(block.lines.first, replacement)
		return edited.joinToString("\n")
	}

	/** Append a block to the end of a section, directly after the last block it holds. */
	fun appendToSection(sectionId: String, block: String): String? {
		val section = section(sectionId) ?: return null
		val at = insertionAnchor(section, section.blocks.size)
		return insertAt(lines, at.coerceAtMost(lines.size), block.trimEnd().split("\n")).joinToString("\n")
	}

	// --- line plumbing ---

	private fun headingLine(level: Int, title: String) = "#".repeat(level) + " " + title.trim()

	private fun without(range: IntRange) = lines.filterIndexed { index, _ -> index !in range }

	/** Extend a block's range over the blank lines that separate it, so moving/deleting it never strands separators. */
	private fun removalRange(block: Block): IntRange = removalRange(block.lines)

	private fun removalRange(own: IntRange): IntRange {
		var last = own.last
		val terminalSentinel = terminalLine()
		while (last + 1 < lines.size && last + 1 != terminalSentinel && lines[last + 1].isBlank()) last++
		if (last == own.last) { // no trailing blanks: blanks above the block go instead
			var first = own.first
			while (first - 1 >= 0 && lines[first - 1].isBlank()) first--
			return first..last
		}
		return own.first..last
	}

	private fun trimTrailingBlank(start: Int, last: Int): Int {
		var end = last
		while (end > start && lines[end].isBlank()) end -= 1
		return end
	}

	/** A trailing final newline is not a line; it must survive edits byte for byte. */
	private fun terminalLine(): Int = if (lines.isNotEmpty() && lines.last().isEmpty() && text.endsWith("\n")) lines.lastIndex else -1

	/** End of real content, above trailing blank lines. */
	private fun contentEnd(): Int {
		var index = lines.size
		while (index > 0 && lines[index - 1].isBlank()) index -= 1
		return index
	}

	/** Raw line just before which a block lands at [index] among a section's blocks. */
	private fun insertionAnchor(section: Section, index: Int): Int {
		if (index < section.blocks.size) return section.blocks[index].lines.first
		if (section.blocks.isNotEmpty()) return section.blocks.last().lines.last + 1
		return section.headingLine?.plus(1) ?: section.lines.first
	}

	private fun blockLines(block: Block): List<String> = lines.subList(block.lines.first, block.lines.last + 1)

	/** Insert [newLines] at [at], adding blank-line separation where it would otherwise fuse. */
	private fun insertAt(base: List<String>, at: Int, newLines: List<String>): List<String> {
		val result = ArrayList<String>(base.size + newLines.size + 2)
		result += base.subList(0, at)
		if (at > 0 && !base[at - 1].isBlank()) result += ""
		result += newLines
		if (at < base.size && !base[at].isBlank()) result += ""
		// Inserting at the very end of a text that ends with a newline keeps
		// that final newline.
		if (at == base.size && base.isNotEmpty() && text.endsWith("\n")) result += ""
		result += base.subList(at, base.size)
		// Landing at the extreme end can leave two empty lines at EOF; collapse them.
		if (at == base.size && result.size >= 2 && result.last().isEmpty() && result[result.size - 2].isEmpty()) {
			result.removeAt(result.lastIndex)
		}
		return result
	}

	companion object {
		private val ATX = Regex("")
		private val FENCE = Regex("")
		private const val REGION_BEGIN = "<!-- bradania:begin"
		private const val REGION_END = "<!-- bradania:end -->"
		private val CITATION = Regex("")

		fun parse(text: String): NoteOutline {
			val lines = text.split("\n")
			val units = scan(lines)
			val sections = mutableListOf<Section>()
			val ids = HashMap<String, Int>()

			fun uniqueId(base: String): String {
				val seen = ids.merge(base, 1, Int::plus)!!
				return "$base#${seen - 1}"
			}

			class SectionDraft(val level: Int, val title: String, val headingLine: Int?, val start: Int) {
				val blocks = mutableListOf<Block>()
			}
			var current = SectionDraft(0, "", null, 0)

			fun close(draft: SectionDraft, lastLine: Int) {
				val end = (lastLine - 1).coerceAtLeast(draft.start)
				sections += Section(
					id = uniqueId("${draft.level}:${fnv1a(draft.title)}"),
					level = draft.level, title = draft.title, headingLine = draft.headingLine,
					lines = draft.start..end, blocks = draft.blocks.toList(),
				)
			}

			for (unit in units) {
				when (unit) {
					is Unit.Heading -> {
						close(current, unit.line)
						current = SectionDraft(unit.level, unit.title, unit.line, unit.line)
					}
					is Unit.Chunk -> {
						val block = describe(unit, lines)
						val digest = fnv1a(lines.subList(unit.lines.first, unit.lines.last + 1).joinToString("\n"))
						current.blocks += block.copy(id = uniqueId("${block.kind.name.lowercase().first()}:$digest"))
					}
				}
			}
			close(current, lines.size)
			return NoteOutline(text, lines, sections)
		}

		private sealed class Unit {
			data class Heading(val line: Int, val level: Int, val title: String) : Unit()
			data class Chunk(val kind: Kind, val lines: IntRange) : Unit()
		}

		private fun scan(lines: List<String>): List<Unit> {
			val out = mutableListOf<Unit>()
			var paragraphStart = -1
			fun closeParagraph(end: Int) {
				if (paragraphStart >= 0 && end > paragraphStart) out += Unit.Chunk(Kind.PARAGRAPH, paragraphStart until end)
				paragraphStart = -1
			}

			// YAML front matter at the top of the note is one opaque chunk.
			var index = 0
			val lead = frontMatterEnd(lines)
			if (lead != null) {
				out += Unit.Chunk(Kind.OPAQUE, 0..lead)
				index = lead + 1
			}
			while (index < lines.size) {
				val line = lines[index]
				val fence = FENCE.matchEntire(line)
				if (!line.isBlank() && fence != null) {
					closeParagraph(index)
					val closeAt = closingFence(lines, index + 1, fence.groupValues[1])
					val end = closeAt ?: lastContentLine(lines, index)
					out += Unit.Chunk(Kind.FENCE, index..end)
					index = end + 1
					continue
				}
				if (!line.isBlank() && line.trimStart().startsWith(REGION_BEGIN)) {
					closeParagraph(index)
					val endAt = regionEnd(lines, index + 1) ?: lastContentLine(lines, index)
					out += Unit.Chunk(Kind.OPAQUE, index..endAt)
					index = endAt + 1
					continue
				}
				val atx = ATX.matchEntire(line)
				if (!line.isBlank() && atx != null && paragraphStart < 0) {
					out += Unit.Heading(index, atx.groupValues[1].length, atx.groupValues[2].trimEnd().trim())
				} else if (!line.isBlank()) {
					if (paragraphStart < 0) paragraphStart = index
				} else {
					closeParagraph(index)
				}
				index++
			}
			closeParagraph(lines.size)
			return mergeFragments(out, lines)
		}

		/** End index of a `---`-fenced front matter block at the top of the note, if any. */
		private fun frontMatterEnd(lines: List<String>): Int? {
			if (lines.isEmpty() || lines[0].trim() != "---") return null
			var index = 1
			while (index < lines.size) {
				val trimmed = lines[index].trim()
				if (trimmed == "---" || trimmed == "...") return index
				index++
			}
			return null
		}

		/** First fence line at or after [from] that closes a block opened with [open]. */
		private fun closingFence(lines: List<String>, from: Int, open: String): Int? {
			var index = from
			while (index < lines.size) {
				val fence = FENCE.matchEntire(lines[index])
				if (fence != null && fence.groupValues[1][0] == open[0] &&
					fence.groupValues[1].length >= open.length && fence.groupValues[2].isBlank()
				) return index
				index++
			}
			return null
		}

		private fun regionEnd(lines: List<String>, from: Int): Int? {
			var index = from
			while (index < lines.size) {
				if (lines[index].trim() == REGION_END) return index
				index++
			}
			return null
		}

		/**
		 * Upgrade a paragraph ending in a marker line to a fragment unit. A
		 * quote-only paragraph directly above a non-quote one joins it.
		 */
		private fun mergeFragments(units: List<Unit>, lines: List<String>): List<Unit> {
			val merged = ArrayList<Unit>(units.size)
			for (unit in units) {
				if (unit is Unit.Chunk && unit.kind == Kind.PARAGRAPH &&
					NoteSource.isMarkerLine(lines[unit.lines.last])
				) {
					val first = lines[unit.lines.first].trimStart()
					val predecessor = merged.lastOrNull()
					if (!first.startsWith(">") && predecessor is Unit.Chunk &&
						predecessor.kind == Kind.PARAGRAPH && isQuoteGroup(predecessor, lines) &&
						!NoteSource.isMarkerLine(lines[predecessor.lines.last])
					) {
						// The quote above belongs to the same fragment.
						merged.removeAt(merged.lastIndex)
						merged += Unit.Chunk(Kind.FRAGMENT, predecessor.lines.first..unit.lines.last)
						continue
					}
					merged += Unit.Chunk(Kind.FRAGMENT, unit.lines)
					continue
				}
				merged += unit
			}
			return merged
		}

		private fun lastContentLine(lines: List<String>, from: Int): Int {
			var end = lines.lastIndex
			while (end > from && lines[end].isEmpty()) end -= 1
			return end.coerceAtLeast(from)
		}

		private fun isQuoteGroup(chunk: Unit.Chunk, lines: List<String>): Boolean =
			(chunk.lines.first..chunk.lines.last).all { lines[it].trimStart().startsWith(">") }

		/** Read a chunk's lines back as a block: fences stay inert, quote+marker groups keep their anatomy. */
		private fun describe(unit: Unit.Chunk, lines: List<String>): Block {
			val own = lines.subList(unit.lines.first, unit.lines.last + 1)
			if (unit.kind != Kind.FRAGMENT) {
				return Block(id = "", kind = unit.kind, lines = unit.lines, body = own.joinToString("\n"))
			}
			val markerLine = unit.lines.last
			val body = own.dropLast(1).joinToString("\n")
			val quoteLines = own.dropLast(1).filter { it.trimStart().startsWith(">") }
			val plainLines = own.dropLast(1).filter { !it.trimStart().startsWith(">") && !it.isBlank() }
			var quote: String? = null
			var citation: String? = null
			var comment: String? = null
			if (quoteLines.isNotEmpty()) {
				// The citation is taken off the quote's last line; the raw
				// lines stay in [body].
				val quoteText = quoteLines.map { it.trimStart().removePrefix(">").removePrefix(" ") }
				val cited = splitCitation(quoteText.last())
				citation = cited.second
				val paragraphs = (quoteText.dropLast(1) + cited.first).joinToString("\n").trim()
				if (paragraphs.isNotEmpty()) quote = paragraphs
				val text = plainLines.joinToString("\n").trim()
				if (text.isNotEmpty()) comment = text
			} else {
				// No quote: the comment may still end on a citation.
				val text = plainLines.joinToString("\n").trim()
				if (text.isNotEmpty()) {
					val cited = splitCitation(text)
					comment = cited.first.ifEmpty { null }
					citation = cited.second
				}
			}
			return Block(
				id = "", kind = Kind.FRAGMENT, lines = unit.lines, body = body, markerLine = markerLine,
				source = NoteSource.parse(lines[markerLine]), quote = quote, citation = citation, comment = comment,
			)
		}

		/** Split a citation off a text line, returning the text before it and the citation's first group. */
		private fun splitCitation(line: String): Pair<String, String?> {
			// A pattern without a group finds no citation rather than throwing.
			val match = CITATION.find(line)?.takeIf { it.groups.size > 1 } ?: return line to null
			val stripped = line.substring(0, match.range.first).trimEnd()
			return stripped to match.groupValues[1].trim()
		}

		/** 64-bit FNV-1a of the text's UTF-8 bytes, as 16 hex digits. */
		internal fun fnv1a(text: String): String {
			var hash = -3750763034362895579L
			for (byte in text.toByteArray(Charsets.UTF_8)) {
				hash = hash xor (byte.toLong() and 0xFF)
				hash *= 0x100000001b3L
			}
			return java.lang.Long.toHexString(hash).padStart(16, '0')
		}
	}
}
