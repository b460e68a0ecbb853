package com.bradania.zotero.translation

import com.bradania.zotero.reading.DocumentStructureAudit
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.ReadingItem
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// One translation unit and what the model is given for it: the unit text,
// its prepared (masked) model input and its placeholder table.

data class TranslationUnitPayload(
	val id: String,
	val kind: Kind,
	val blockIDs: List<String>,
	val sectionPath: List<String>,
	val previousParagraphID: String?,
	val text: String,
	val pieces: List<ReadingTranslationUnits.Piece>,
	val model: TranslationModelInput.Prepared,
	val placeholders: Placeholders,
) {
	/**
	 * Null fields are kept as entries with null values, not omitted.
	 */
	fun json(): Map<String, Any?> = mapOf(
		"id" to id,
		"kind" to kind.wire,
		"blockIDs" to blockIDs,
		"sectionPath" to sectionPath,
		"previousParagraphID" to previousParagraphID,
		"text" to text,
		"pieces" to pieces.map {
			mapOf(
				"blockID" to it.blockID,
				"location" to it.location,
				"length" to it.length,
				"blockOffset" to it.blockOffset,
			)
		},
		"model" to mapOf(
			"text" to model.text,
			"masks" to model.masks,
			"formulaCount" to model.formulaCount,
		),
		"placeholders" to mapOf(
			"text" to placeholders.text,
			"tokens" to placeholders.tokens.map {
				mapOf(
					"marker" to it.marker,
					"kind" to it.kind.wire,
					"text" to it.text,
					"target" to it.target,
					"location" to it.location,
					"length" to it.length,
				)
			},
		),
	)

	enum class Kind(val wire: String) {
		PARAGRAPH("paragraph"),
		HEADING("heading"),
		CAPTION("caption"),
	}

	/**
	 * One paper's translation units, its glossary and the blocks left
	 * untranslated with their reasons.
	 */
	data class Paper(
		val schemaVersion: Int,
		val units: List<TranslationUnitPayload>,
		val glossary: List<Term>,
		val untranslated: List<Untranslated>,
	) {
		/** The whole paper payload as sorted JSON text. */
		fun encoded(): String = SortedJson.write(json())

		fun json(): Map<String, Any?> = mapOf(
			"schemaVersion" to schemaVersion,
			"units" to units.map(TranslationUnitPayload::json),
			"glossary" to glossary.map(Term::json),
			"untranslated" to untranslated.map {
				mapOf("blockID" to it.blockID, "reason" to it.reason.wire)
			},
		)
	}

	data class Untranslated(val blockID: String, val reason: Reason) {
		enum class Reason {
			EQUATION, LISTING, REFERENCE, FOOTNOTE, TABLE, FIGURE, DATA, RUNNING_HEAD, TOO_SHORT, LOW_CONFIDENCE;

			/**
			 * The wire value is the constant name, so renaming a constant changes the output.
			 */
			val wire: String get() = name
		}
	}

	/**
	 * Document-wide recurring vocabulary. Defined abbreviations carry the
	 * document's own long form and the unit that defines them; acronyms
	 * and labels carry only their use count.
	 */
	data class Term(
		val term: String,
		val kind: Kind,
		val definition: String? = null,
		val unitID: String? = null,
		val count: Int,
	) {
		enum class Kind(val wire: String) {
			DEFINED_ABBREVIATION("definedAbbreviation"),
			ACRONYM("acronym"),
			LABEL("label"),
		}

		fun json(): Map<String, Any?> = mapOf(
			"term" to term,
			"kind" to kind.wire,
			"definition" to definition,
			"unitID" to unitID,
			"count" to count,
		)

		companion object {
			const val FREQUENT_ACRONYM_USES = 3
		}
	}

	data class Placeholders(val text: String, val tokens: List<Token>) {
		/**
		 * Puts each token's text back in place of its first marker and
		 * drops any later copies of that marker. Returns the restored text
		 * and how many tokens had no marker in it; 0 is a clean restore.
		 */
		fun restore(translated: String): Pair<String, Int> {
			// Markers are resolved in token order on one shared buffer, so each search sees the
			// text already restored for earlier tokens.
			val builder = StringBuilder(translated)
			var missing = 0
			for (token in tokens) {
				var found = builder.indexOf(token.marker)
				// A token with no marker leaves no trace in the output and is only counted; the
				// text is still returned.
				if (found < 0) { missing += 1; continue }
				builder.replace(found, found + token.marker.length, token.text)
				// Strip any duplicate marker the model emitted for the
				// same token. The first occurrence has been replaced
				// above, so this sweep only catches survivors.
				val after = found + token.text.length
				found = builder.indexOf(token.marker, after)
				while (found >= 0) {
					builder.delete(found, found + token.marker.length)
					// Deletion shifts only what follows, so searching again from the same start
					// finds the next copy. For example, "a ⟦R1⟧ b ⟦R1⟧" with token text "[3]"
					// gives "a [3] b ".
					found = builder.indexOf(token.marker, after)
				}
			}
			return builder.toString() to missing
		}
	}

	data class Token(
		val marker: String,
		val kind: Kind,
		val text: String,
		val target: String? = null,
		val location: Int? = null,
		val length: Int? = null,
	) {
		enum class Kind(val wire: String) {
			FORMULA("formula"),
			CITATION("citation"),
			FLOAT_MENTION("floatMention"),
			FOOTNOTE_MENTION("footnoteMention"),
		}

		companion object {
			fun marker(kind: Kind, number: Int): String = when (kind) {
				Kind.FORMULA -> TranslationInlineMath.marker(number)
				Kind.CITATION -> "⟦R$number⟧"
				Kind.FLOAT_MENTION -> "⟦X$number⟧"
				Kind.FOOTNOTE_MENTION -> "⟦N$number⟧"
			}
		}
	}

	/**
	 * The mention AST wire format, raw fields only: quads as a page plus
	 * two corner points, blocks with optional line maps, mentions as
	 * citationMentions.
	 */
	class MentionAst(
		val blocks: List<Block>,
		val mentions: List<Mention>,
	) {
		class Block(val id: String, val kind: String, val text: String?, val lines: List<Line>)
		class Line(
			val page: Int, val minX: Double, val minY: Double, val maxX: Double, val maxY: Double,
			val blockTextOffset: Int?, val utf16Length: Int?,
		)
		class Mention(
			val page: Int, val minX: Double, val minY: Double, val maxX: Double, val maxY: Double,
			val target: String, val label: String, val kind: String? = null,
		)

		/** Block id → kind; duplicates resolve first-wins, AST order. */
		val kinds: Map<String, String> by lazy(LazyThreadSafetyMode.NONE) {
			buildMap { blocks.forEach { putIfAbsent(it.id, it.kind) } }
		}

		fun tokenKind(mention: Mention): TranslationUnitPayload.Token.Kind {
			val known = mention.kind
				?: kinds[mention.target]
			return when (known) {
				"reference" -> TranslationUnitPayload.Token.Kind.CITATION
				// Targets that are paragraph blocks are treated as footnote mentions.
				FOOTNOTE, "paragraph", UNKNOWN -> TranslationUnitPayload.Token.Kind.FOOTNOTE_MENTION
				// Any other kind, and targets without a kind, are float
				// mentions.
				else -> TranslationUnitPayload.Token.Kind.FLOAT_MENTION
			}
		}

		companion object {
			private const val FOOTNOTE = "footnote"
			private const val UNKNOWN = "unknown"

			@Throws(JSONException::class)
			fun parse(json: String): MentionAst {
				val root = JSONObject(json)
				val blocks = root.optJSONArray("blocks") ?: JSONArray()
				val parsedBlocks = (0 until blocks.length()).mapNotNull { i ->
					val b = blocks.optJSONObject(i) ?: return@mapNotNull null
					val quads = b.optJSONArray("quads") ?: JSONArray()
					// Lines survive only when the line map covers every
					// quad.
					val map = b.optJSONArray("lineMap")
					// If the counts differ, lines are dropped for the whole block (see the Block
					// below), so none of its mentions can be placed.
					val trustMap = map != null && map.length() == quads.length()
					val lines = (0 until quads.length()).mapNotNull { j ->
						val q = quads.optJSONObject(j) ?: return@mapNotNull null
						// Quads with a missing or non-numeric corner are skipped. The line map is
						// still read by the quad's own index j.
						val (l, t, r, bo) = q.box() ?: return@mapNotNull null
						val lm = if (trustMap) map?.optJSONObject(j) else null
						// A missing page reads as 0.
						Line(q.optInt("page"), l, t, r, bo, lm?.optInt("blockTextOffset"), lm?.optInt("utf16Length"))
					}
					Block(b.optString("id"), b.optString("kind"), if (b.has("text") && !b.isNull("text")) b.getString("text") else null, if (trustMap) lines else emptyList())
				}
				val cites = root.optJSONArray("citationMentions") ?: JSONArray()
				val mentions = (0 until cites.length()).mapNotNull { i ->
					val m = cites.optJSONObject(i) ?: return@mapNotNull null
					val q = m.optJSONObject("quad") ?: return@mapNotNull null
					val (l, t, r, bo) = q.box() ?: return@mapNotNull null
					// An empty or absent kind becomes null, so tokenKind falls back to the target
					// block's kind.
					Mention(q.optInt("page"), l, t, r, bo, m.optString("targetBlockId"), m.optString("label"), m.optString("kind").ifEmpty { null })
				}
				return MentionAst(parsedBlocks, mentions)
			}

			private fun JSONObject.box(): DoubleArray? {
				val p0 = optJSONObject("top_left") ?: return null
				val p1 = optJSONObject("bottom_right") ?: return null
				val x0 = p0.optDouble("x"); val y0 = p0.optDouble("y")
				val x1 = p1.optDouble("x"); val y1 = p1.optDouble("y")
				if (x0.isNaN() || y0.isNaN() || x1.isNaN() || y1.isNaN()) return null
				// Corners are normalised, so boxes given in either corner order compare alike.
				return doubleArrayOf(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1))
			}
		}
	}

	/**
	 * A mention span mapped onto one source block: offsets, the exact
	 * label, and the resolved target.
	 */
	data class MentionSpan(
		val kind: Token.Kind,
		val label: String,
		val target: String,
		val blockTextOffset: Int,
		val utf16Length: Int,
	)

	companion object {
		const val SCHEMA_VERSION = 1
		private const val TRANSLATION = "translation"

		/**
		 * Prepares one unit for the model: its masked text and the text of
		 * each math mask.
		 */
		fun modelInput(unit: ReadingTranslationUnit): TranslationModelInput.Prepared =
			modelInput(unit.maskedText, unit.mathMasks.map { it.text })

		/** The same input from a masked text and its formulas. */
		fun modelInput(maskedText: String, formulas: List<String>): TranslationModelInput.Prepared =
			TranslationModelInput.prepare(maskedText, formulas)

		/** Model input for plain text that has no mask table. */
		fun plainModelInput(text: String): String = TranslationModelInput.plain(text)

		/**
		 * Builds the paper payload: the items (translation rows excluded)
		 * are sieved, one payload is built per unit with captions as their
		 * own units, and every block left untranslated is listed with its
		 * reason.
		 *
		 * Units touching one of [lowConfidenceBlockIDs] (by source block)
		 * are withheld, and each of their blocks is listed as
		 * LOW_CONFIDENCE.
		 */
		@Throws(IOException::class)
		fun paper(items: List<ReadingItem>, astJson: String? = null, lowConfidenceBlockIDs: Set<String> = emptySet()): Paper {
			val prose = items.filter { it.type != TRANSLATION }
			val sieve = ReadingTranslationUnits.sieve(prose)
			val order = HashMap<String, Int>()
			// If an id repeats, the first row with that id is the one used.
			prose.forEachIndexed { index, item -> order.putIfAbsent(item.id, index) }
			// Running heads do not count as section headings.
			val runningHeads = sieve.leftOut
				.filter { it.second == ReadingTranslationUnits.LeftOut.RunningHead }
				.map { it.first.id }.toSet()
			val sectionPaths = sectionPaths(prose, runningHeads)
			// An empty or unparsable AST yields no mentions and no source kinds rather than
			// failing the payload.
			val ast = astJson?.takeIf { it.isNotEmpty() }?.let { runCatching { MentionAst.parse(it) }.getOrNull() }
			val spans = ast?.let { mentionSpans(it) } ?: emptyMap()
			val sourceKinds = ast?.kinds ?: emptyMap()
			val seams = ReadingTranslationUnits.Seams(prose)
			var previous: String? = null
			val granted = mutableMapOf<String, Untranslated.Reason>()
			val units = sieve.units.mapNotNull { unit ->
				val blocks = unit.blockIDs.mapNotNull { id ->
					order[id]?.let { index -> prose[index] }
				}
				// Units whose block ids match no row are dropped and listed nowhere.
				val first = blocks.firstOrNull() ?: return@mapNotNull null
				if (blocks.any { it.sourceBlockId in lowConfidenceBlockIDs }) {
					// LOW_CONFIDENCE is per-block (one entry per original
					// block), not per-unit.
					blocks.forEach { granted[it.id] = Untranslated.Reason.LOW_CONFIDENCE }
					return@mapNotNull null
				}
				// The unit kind comes from its first block alone.
				val kind = when (first.type) {
					"figure", "table" -> Kind.CAPTION
					"heading" -> Kind.HEADING
					else -> Kind.PARAGRAPH
				}
				val text = ReadingTranslationUnits.joined(
					blocks.map { it.id to it.paperTextOf(kind) },
					seams,
				)
				// Mention spans that fall inside this unit's blocks, paired
				// with the block they belong to.
				val blockSpans = blocks.flatMap { block ->
					(block.paperSourceOf(kind)?.let { spans[it] } ?: emptyList())
						.map { span -> block.id to span }
				}
				val blockTexts = blocks.associate { it.id to (it.paperTextOf(kind) ?: "") }
				// Pieces are kept only when the joined block text is
				// exactly the unit text.
				val pieces = if (text.text == unit.text) text.pieces else emptyList()
				TranslationUnitPayload(
					id = unit.id,
					kind = kind,
					blockIDs = unit.blockIDs,
					sectionPath = sectionPaths[order.getValue(first.id)],
					previousParagraphID = previous,
					text = unit.text,
					pieces = pieces,
					model = modelInput(unit),
					placeholders = placeholders(unit, pieces, blockSpans, blockTexts),
				).also { if (it.kind == Kind.PARAGRAPH) previous = it.id }
			}
			return Paper(
				schemaVersion = SCHEMA_VERSION,
				units = units,
				glossary = glossary(units),
				untranslated = untranslated(prose, units, sieve, granted, sourceKinds),
			)
		}

		private fun ReadingItem.paperTextOf(kind: Kind): String? =
			if (kind == Kind.CAPTION) captionText else text

		private fun ReadingItem.paperSourceOf(kind: Kind): String? =
			if (kind == Kind.CAPTION) captionBlockId else sourceBlockId

		private fun untranslated(
			rows: List<ReadingItem>,
			units: List<TranslationUnitPayload>,
			sieve: ReadingTranslationUnits.Sieve,
			withheld: Map<String, Untranslated.Reason>,
			sourceKind: Map<String, String>,
		): List<Untranslated> {
			val assigned = units.flatMap(TranslationUnitPayload::blockIDs).toSet()
			// If a block id repeats across left-out units, the last reason wins.
			val leftOut = sieve.leftOut.flatMap { (unit, why) ->
				unit.blockIDs.map { id -> id to reason(why) }
			}.toMap()
			// Non-prose item kinds classify by item type; references split
			// into footnotes by the AST's block kind. Headings and
			// paragraphs outside every unit take their withheld or
			// left-out reason, else TOO_SHORT.
			return rows.mapNotNull { item ->
				val why = when (item.type) {
					"figure" -> Untranslated.Reason.FIGURE
					"table" -> Untranslated.Reason.TABLE
					"reference" -> if (sourceKind[item.sourceBlockId].let { it != null && it != "reference" }) {
						Untranslated.Reason.FOOTNOTE
					} else Untranslated.Reason.REFERENCE
					"equation" -> Untranslated.Reason.EQUATION
					"pageImage" -> Untranslated.Reason.LOW_CONFIDENCE
					"heading", "paragraph" -> when (item.id) {
						in assigned -> null
						else -> withheld[item.id] ?: leftOut[item.id] ?: Untranslated.Reason.TOO_SHORT
					}
					else -> null
				}
				why?.let { Untranslated(item.id, it) }
			}
		}

		// Same, with the audit's low-confidence blocks withheld.
		@Throws(IOException::class)
		fun paper(items: List<ReadingItem>, astJson: String?, audit: DocumentStructureAudit.Report?): Paper =
			paper(items, astJson, audit?.lowConfidenceBlockIds?.toSet() ?: emptySet())

		private fun reason(why: ReadingTranslationUnits.LeftOut): Untranslated.Reason = when (why) {
			ReadingTranslationUnits.LeftOut.RunningHead -> Untranslated.Reason.RUNNING_HEAD
			ReadingTranslationUnits.LeftOut.EquationFragment -> Untranslated.Reason.EQUATION
			is ReadingTranslationUnits.LeftOut.NotProse -> when (why.kind) {
				TranslationChecks.Kind.REFERENCES -> Untranslated.Reason.REFERENCE
				else -> Untranslated.Reason.DATA
			}
		}

		/**
		 * Section path of every row from the headings before it, in
		 * document order: a heading drops the entries at its level or
		 * deeper and appends its trimmed text; running heads are skipped.
		 */
		private fun sectionPaths(rows: List<ReadingItem>, runningHeads: Set<String>): List<List<String>> {
			val stack = mutableListOf<Pair<Int, String>>()
			return rows.map { item ->
				if (item.type == "heading" && item.id !in runningHeads) {
					val title = item.text?.let { TranslationText.trimmed(it) }.orEmpty()
					if (title.isNotEmpty()) {
						// Equal or deeper levels are popped. With [(1,"Intro"),(2,"Method")], a
						// level-2 "Results" gives [Intro, Results]. A heading's own path includes
						// itself. Headings with empty titles change nothing.
						stack.removeAll { it.first >= item.level }
						stack += item.level to title
					}
				}
				stack.map { it.second }
			}
		}

		/**
		 * Maps citation mentions to block-text spans. A mention belongs to
		 * the first eligible line on its page whose box, widened by one
		 * unit, holds the quad's midpoint; on that line the label
		 * occurrence nearest the mention's relative position wins, and
		 * occurrences already taken are skipped.
		 */
		fun mentionSpans(ast: MentionAst): Map<String, List<MentionSpan>> {
			val eligible = ast.blocks.withIndex().filter {
				it.value.text != null &&
					(it.value.kind == "paragraph" || it.value.kind == "heading" || it.value.kind == "caption")
			}
			// Pairs are (line index, block index), grouped by page. AST order is kept, so
			// firstOrNull below picks the earliest block and line.
			val byPage = eligible.flatMap { (bi, block) ->
				block.lines.withIndex().map { (li, _) -> li to bi }
			}.groupBy { ast.blocks[it.second].lines[it.first].page }
			data class Found(val line: Int, val minX: Double, val along: Double, val order: Int, val mention: MentionAst.Mention)
			val found = mutableMapOf<Int, MutableList<Found>>()
			ast.mentions.withIndex().forEach { (order, m) ->
				// Sample the quad's midpoint.
				val cx = (m.minX + m.maxX) / 2
				val cy = (m.minY + m.maxY) / 2
				val hit = (byPage[m.page] ?: emptyList())
					.firstOrNull { (li, bi) ->
						val line = ast.blocks[bi].lines[li]
						// The one-unit margin admits midpoints that sit on or just outside a
						// line's edge.
						cx >= line.minX - 1 && cx <= line.maxX + 1 &&
							cy >= line.minY - 1 && cy <= line.maxY + 1
					} ?: return@forEach
				val (li, bi) = hit
				val line = ast.blocks[bi].lines[li]
				val width = line.maxX - line.minX
				/**
				 * A zero-width line gives a position of 0.0. Otherwise the value is clamped to [0,
				 * 1].
				 */
				val along = if (width > 0) ((cx - line.minX) / width).coerceIn(0.0, 1.0) else 0.0
				found.getOrPut(bi) { mutableListOf() } += Found(li, m.minX, along, order, m)
			}
			val result = mutableMapOf<String, List<MentionSpan>>()
			found.forEach { (bi, list) ->
				val block = ast.blocks[bi]
				val text = block.text ?: ""
				val occupied = mutableListOf<IntRange>()
				val spans = mutableListOf<MentionSpan>()
				// Mentions are processed left to right within each line, so earlier mentions claim
				// label occurrences first.
				for ((li, _, along, _, mention) in list.sortedWith(compareBy({ it.line }, { it.minX }, { it.along }))) {
					val line = block.lines[li]
					// A missing offset counts as 0 and a missing length as 0. That leaves an empty
					// range, and no span is made.
					val lo = (line.blockTextOffset ?: 0).coerceIn(0, text.length)
					val hi = ((line.blockTextOffset ?: 0) + (line.utf16Length ?: 0)).coerceIn(lo, text.length)
					val label = mention.label
					if (label.isEmpty()) continue
					// The relative position is measured from the left
					// edge; right-to-left lines mirror it.
					val rtl = text.substring(lo, hi).isSetRightToLeft()
					val relative = if (rtl) 1.0 - along else along
					var bestStart: Int? = null
					var bestScore = 0.0
					var i = lo
					while (i < hi) {
						val start = text.indexOf(label, i)
						// Occurrences must end inside the line's range.
						if (start < 0 || start + label.length > hi) break
						i = start + 1
						val range = start until start + label.length
						if (occupied.any { it overlaps range }) continue
						// This is the distance between the label's relative midpoint and the
						// mention's position. For a line of 100 chars, a 2-char label at 50 has
						// midpoint 0.51; against 0.5 it scores 0.01.
						val score = kotlin.math.abs((start - lo + label.length / 2.0) / maxOf(hi - lo, 1) - relative)
						// The comparison is strict, so ties keep the earliest occurrence.
						if (bestStart == null || score < bestScore) { bestScore = score; bestStart = start }
					}
					bestStart?.let { start ->
						occupied += start until start + label.length
						spans += MentionSpan(ast.tokenKind(mention), label, mention.target, start, label.length)
					}
				}
				if (spans.isNotEmpty()) result[block.id] = spans.sortedBy { it.blockTextOffset }
			}
			return result
		}

		/** True when the text's first alphabetic code point is right-to-left. */
		private fun String.isSetRightToLeft(): Boolean =
			codePoints().filter(Character::isAlphabetic).findFirst()
				.let { it.isPresent && DocumentStructureEstimator.isRTL(it.asInt) }

		private infix fun IntRange.overlaps(other: IntRange): Boolean =
			first <= other.last && other.first <= last

		private fun placeholders(
			unit: ReadingTranslationUnit,
			pieces: List<ReadingTranslationUnits.Piece>,
			mentions: List<Pair<String, MentionSpan>>,
			rawTexts: Map<String, String>,
		): Placeholders {
			val math = unit.mathMasks.map { it.text }
			val tokens = mutableListOf<Pair<IntRange, Token>>()
			if (math.isNotEmpty()) {
				val ranges = TranslationInlineMath.maskRanges(unit.text, unit.maskedText, math)
				// On a count mismatch the masked text is used unchanged. Its formula tokens have
				// no location, and mention tokens are skipped.
				if (ranges.size != math.size) {
					return Placeholders(
						unit.maskedText,
						math.mapIndexed { i, f -> Token(Token.marker(Token.Kind.FORMULA, i + 1), Token.Kind.FORMULA, f) },
					)
				}
				ranges.forEachIndexed { i, r ->
					tokens += r to Token(Token.marker(Token.Kind.FORMULA, i + 1), Token.Kind.FORMULA, math[i], location = r.first, length = r.last + 1 - r.first)
				}
			}
			// Mention spans are mapped through the unit's pieces, but only
			// when the unit text carries no marker bracket already.
			if (!unit.text.contains('⟦')) {
				val byBlock = HashMap<String, ReadingTranslationUnits.Piece>()
				// Only the first piece of each block is used.
				pieces.forEach { byBlock.putIfAbsent(it.blockID, it) }
				val citations = mutableListOf<Pair<IntRange, MentionSpan>>()
				for ((blockID, span) in mentions) {
					val piece = byBlock[blockID] ?: continue
					val raw = rawTexts[blockID] ?: continue
					// The span must lie within the block text and match the label exactly before
					// it is mapped.
					if (span.utf16Length <= 0 || span.blockTextOffset + span.utf16Length > raw.length) continue
					if (raw.substring(span.blockTextOffset, span.blockTextOffset + span.utf16Length) != span.label) continue
					val lo = piece.joinedOffset(span.blockTextOffset) ?: continue
					val hi = piece.joinedOffset(span.blockTextOffset + span.utf16Length - 1) ?: continue
					val range = lo..hi
					// The mapped range must be contiguous and hold the label in the unit text too.
					// Otherwise the block-to-unit mapping is not trusted.
					if (hi + 1 - lo != span.utf16Length || unit.text.substring(lo, hi + 1) != span.label) continue
					// Formulas take precedence over mentions, and between overlapping mentions the
					// earlier listed one wins.
					if (tokens.any { it.first overlaps range }) continue
					if (citations.any { it.first overlaps range }) continue
					citations += range to span
				}
				citations.sortedBy { it.first.first }.forEach { (range, span) ->
						// Numbered per token kind, from 1.
						val next = (tokens.count { it.second.kind == span.kind } + 1)
						tokens += range to Token(
							Token.marker(span.kind, next),
							span.kind,
							span.label,
							target = span.target,
							location = range.first,
							length = range.last + 1 - range.first,
						)
					}
			}
			// Splice from the end so earlier ranges stay valid.
			val out = StringBuilder(unit.text)
			// The list is sorted before reversing, so each splice happens to the right of those
			// still pending.
			tokens.sortedBy { it.first.first }.asReversed().forEach { (range, token) ->
				out.replace(range.first, range.last + 1, token.marker)
			}
			// Tokens are listed in text order. This need not match their marker numbers across
			// kinds.
			return Placeholders(out.toString(), tokens.sortedBy { it.first.first }.map { it.second })
		}

		/**
		 * Document-wide glossary over the non-heading units: defined
		 * abbreviations, frequent acronyms that never appear lowercased or
		 * capitalized, and the labels in use.
		 */
		@Throws(IOException::class)
		private fun glossary(units: List<TranslationUnitPayload>): List<Term> {
			// Headings are excluded from every count and definition below.
			val prose = units.filter { it.kind != Kind.HEADING }
			val texts = prose.map(TranslationUnitPayload::text)
			val acronymCounts = HashMap<String, Int>()
			texts.forEach { text ->
				TranslationGlossary.words(text).forEach { w -> acronymCounts.merge(w, 1, Int::plus) }
			}
			fun count(word: String) = acronymCounts[word] ?: 0
			val corpus = texts.joinToString("\n")
			// The match is bounded by non-alphanumerics, so "AI" is not counted inside "AIM".
			fun occurrences(term: String) =
				Regex("(?<![A-Za-z0-9])" + Regex.escape(term) + "(?![A-Za-z0-9])")
					.findAll(corpus).count()
			val terms = mutableListOf<Term>()
			val defined = mutableSetOf<String>()
			prose.forEach { unit ->
				TranslationGlossary.definedAbbreviations(unit.text).forEach { definition ->
					if (defined.add(definition.short)) {
						terms += Term(definition.short, Term.Kind.DEFINED_ABBREVIATION, definition.long, unit.id, occurrences(definition.short))
					}
				}
			}
			// Defined abbreviations start as seen, so they are never listed again as acronyms.
			val seen = defined.toHashSet()
			texts.forEach { text ->
				TranslationGlossary.acronyms(text).forEach { acronym ->
					if (!seen.add(acronym)) return@forEach
					val uppercase = count(acronym)
					val mixed = acronym.take(1) + acronym.drop(1).lowercase()
					// "GPU" used 3 times qualifies only if neither "gpu" nor "Gpu" appears as a
					// word.
					if (uppercase < Term.FREQUENT_ACRONYM_USES ||
						count(acronym.lowercase()) > 0 || count(mixed) > 0
					) return@forEach
					terms += Term(acronym, Term.Kind.ACRONYM, count = uppercase)
				}
			}
			TranslationGlossary.usedLabels(texts).forEach { label ->
				terms += Term(label, Term.Kind.LABEL, count = count(label))
			}
			return terms
		}
	}
}
