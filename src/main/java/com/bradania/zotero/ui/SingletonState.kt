package com.bradania.zotero.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.structuralEqualityPolicy

/**
 * Builds a piece of Compose state inside a short-lived mutable snapshot that is applied right
 * away, so the new state is published to the global snapshot. When a snapshot is already current,
 * the state is created directly in it.
 */
internal inline fun <S> singletonState(create: () -> S): S {
    // Inside a current snapshot, the new state belongs to that snapshot and is published only when
    // it applies.
    if (Snapshot.isInSnapshot) return create()

    val snapshot = Snapshot.takeMutableSnapshot()
    val result = try {
        snapshot.enter(create)
    } catch (e: Throwable) {
        // Dispose before rethrowing so a failed create never leaves the snapshot open.
        snapshot.dispose()
        throw e
    }
    // check() throws if the apply fails, so a result is returned only once the state is published.
    snapshot.apply().check()
    snapshot.dispose()
    return result
}

/**
 * With structural equality, writing a value equal to the current one is not a change.
 */
internal fun <T> singletonStateOf(value: T, policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy()): MutableState<T> =
    singletonState { mutableStateOf(value, policy) }

internal fun singletonIntStateOf(value: Int): MutableIntState = singletonState { mutableIntStateOf(value) }

internal fun singletonFloatStateOf(value: Float): MutableFloatState = singletonState { mutableFloatStateOf(value) }

internal fun <K, V> singletonStateMapOf(): SnapshotStateMap<K, V> = singletonState { mutableStateMapOf() }
