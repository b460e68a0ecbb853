package com.bradania.zotero.keys

/**
 * File: com.bradania.zotero.keys.KeyMap.kt
 * Description: Answers "which action is this chord for?" and "what key does this action use?".
 * Jobs: Hold the user's overrides on top of the factory bindings and resolve a chord inside a
 * scope: overrides win, everything else falls through to the defaults. Store only what differs
 * from factory. Validate every change against the clash rules ([KeyAction.clashesWith]).
 * Constraints: Pure and Android-free (chords are plain data). Immutable: every mutation returns
 * a new map.
 * Technical Notes: [encode] is the persisted form: `id=chord,chord;id=chord` with the action
 * ids of [KeyAction].
 */

class KeyMap private constructor(
  private val overrides: Map<KeyAction, List<Chord>>,
) {
  /** The chords currently bound to [action] — the override when present, factory otherwise. */
  fun chordsOf(action: KeyAction): List<Chord> = overrides[action] ?: action.factoryChords

  /**
   * The chords shown for [action] — the override when present, the display default
   * ([KeyAction.defaults]) otherwise. A separate tier from [chordsOf], whose fallback is
   * [KeyAction.factoryChords].
   */
  fun shownChordsOf(action: KeyAction): List<Chord> = overrides[action] ?: action.defaults

  /**
   * An empty override list makes this false for every chord, even the action's factory ones.
   */
  fun matches(action: KeyAction, chord: Chord): Boolean = chord in chordsOf(action)

  /**
   * The first action in [scope] bound to [chord] that is live for the given find-bar state,
   * or null. Overrides win over factory defaults, so a remapped action releases its old chord.
   */
  fun actionFor(scope: KeyScope, chord: Chord, findOpen: Boolean = false): KeyAction? =
    KeyAction.entries.firstOrNull { action ->
      action.scope == scope && livesWhile(action, findOpen) && matches(action, chord)
    }

  fun isCustom(action: KeyAction): Boolean = action in overrides

  val hasCustom: Boolean get() = overrides.isNotEmpty()

  /** Every action clashing with [action] that [chord] is currently bound to. */
  fun holders(action: KeyAction, chord: Chord): List<KeyAction> =
    KeyAction.entries.filter { other -> other.clashesWith(action) && matches(other, chord) }

  /**
   * Binds [chord] to [action], first detaching the chord from any action that currently holds
   * it (one key does one thing). Returns this map unchanged when [action] does not allow the
   * chord or when a fixed action holds it.
   */
  fun assign(action: KeyAction, chord: Chord): KeyMap {
    if (!action.allows(chord)) return this
    // This must run before the override is added, so chords are taken from the current holders and
    // not from the result.
    val displaced = holders(action, chord)
    if (displaced.any { it.fixed }) return this
    // The action's own entry is added last, so it replaces any entry computed for it among the
    // displaced.
    val next = overrides + displaced.associateWith { other -> chordsOf(other) - chord } +
      (action to listOf(chord))
    // A displaced action whose remaining chords equal its factory set loses its record and falls
    // back to factory again.
    return KeyMap(next.normalised())
  }

  /** Removes [action]'s binding (stored as an empty list). Fixed actions stay as they are. */
  fun unbind(action: KeyAction): KeyMap {
    if (action.fixed) return this
    // The empty list is kept as a record so chordsOf returns nothing instead of the factory
    // chords. Normalising drops it only when the factory list is empty too.
    return KeyMap((overrides + (action to emptyList())).normalised())
  }

  /** Every factory chord of [action] paired with the other actions currently holding it. */
  fun resetTakes(action: KeyAction): List<Pair<Chord, KeyAction>> =
    action.factoryChords.flatMap { chord -> holders(action, chord).map { other -> chord to other } }

  /**
   * Restores [action] to its factory chords, taking those chords away from the actions that
   * currently hold them.
   */
  fun reset(action: KeyAction): KeyMap {
    // Grouped per holder, so an action holding two of these chords loses both in one entry rather
    // than only the last one.
    val takenBack = resetTakes(action)
      .groupBy({ (_, other) -> other }, { (chord, _) -> chord })
    // Removing the record makes chordsOf fall back to the factory chords.
    val next = (overrides - action) +
      takenBack.mapValues { (other, chords) -> chordsOf(other) - chords.toSet() }
    return KeyMap(next.normalised())
  }

  /** The overrides in action order, as `id=chord,chord` entries separated by ';'. */
  fun encode(): String = overrides.entries
    .sortedBy { it.key.ordinal }
    .joinToString(separator = ";") { (action, chords) ->
      "${action.id}=${chords.joinToString(",") { it.encode() }}"
    }

  /**
   * Only overrides count. Because every map is normalised, a record equal to factory never makes
   * two maps differ.
   */
  override fun equals(other: Any?): Boolean =
    other is KeyMap && other.overrides == overrides
  override fun hashCode(): Int = overrides.hashCode()
  override fun toString(): String = "KeyMap(${encode()})"

  companion object {
    /** A fresh install: everything at factory defaults, nothing stored. */
    val factory: KeyMap = KeyMap(emptyMap())

    /** Whether [action] is live for the current find-bar state. */
    private fun livesWhile(action: KeyAction, findOpen: Boolean): Boolean =
      when (action.findState) {
        KeyFindState.ANY -> true
        KeyFindState.OPEN -> findOpen
        KeyFindState.CLOSED -> !findOpen
      }

    /**
     * Decodes the persisted form tolerantly — unknown ids are skipped, entries for fixed
     * actions are dropped, and chords that fail to decode or that the action does not allow
     * are dropped. The result is settled by priority and normalised.
     */
    fun decode(raw: String?): KeyMap {
      // Null or blank input means nothing has been customised.
      if (raw.isNullOrBlank()) return factory
      val read = mutableMapOf<KeyAction, List<Chord>>()
      raw.split(';').forEach { entry ->
        val action = KeyAction.byId(entry.substringBefore('=', "").trim()) ?: return@forEach
        if (action.fixed) return@forEach
        // For "id=" this yields no chords, which is a deliberate unbind.
        val typed = entry.substringAfter('=').split(',').map(String::trim)
          .filter(String::isNotEmpty)
        val chords = typed
          .mapNotNull(Chord::decode)
          .filter(action::allows)
          .distinct()
        // An empty record (a deliberate unbind) is kept — only entries with chords but none
        // surviving the filters are dropped.
        if (typed.isNotEmpty() && chords.isEmpty()) return@forEach
        // A repeated id overwrites the earlier entry.
        read[action] = chords
      }
      return KeyMap(read.settled().normalised())
    }

    /**
     * Resolves clashes between read records in action order (earlier actions keep their
     * chords), then gives every action without a record its factory chords minus those
     * claimed by clashing read records; such an action is only recorded when that removed
     * something and it is not fixed.
     */
    private fun Map<KeyAction, List<Chord>>.settled(): Map<KeyAction, List<Chord>> {
      val winner = mutableMapOf<KeyAction, List<Chord>>()
      // Actions are visited in declaration order. For example, if clashing actions A and B both
      // read chord X and A comes first, A keeps X and B's record loses it.
      KeyAction.entries.forEach { action ->
        val chords = this[action] ?: return@forEach
        winner[action] = chords.filter { chord ->
          winner.none { (other, their) -> other.clashesWith(action) && chord in their }
        }
      }
      KeyAction.entries.forEach { action ->
        if (action in winner) return@forEach
        // Only read records claim chords here, so restored factory chords never take chords from
        // each other.
        val restored = action.factoryChords.filter { chord ->
          winner.none { (other, their) ->
            other in this && other.clashesWith(action) && chord in their
          }
        }
        // Unchanged factory chords need no record.
        if (restored.size != action.factoryChords.size && !action.fixed) {
          // An empty restored list still counts as a record. It unbinds the action instead of
          // falling back to factory.
          winner[action] = restored
        }
      }
      return winner
    }

    /** Drops every record equal to its action's factory chords. */
    private fun Map<KeyAction, List<Chord>>.normalised(): Map<KeyAction, List<Chord>> =
      filterNot { (action, chords) ->
        chords.toSet() == action.factoryChords.toSet() &&
          chords.size == action.factoryChords.size
      }
  }
}
