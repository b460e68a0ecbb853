package com.bradania.zotero.ai

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Backup pushes, strictly one at a time. One consumer takes the targets in FIFO
 * order; a push never joins a round that already started, it just runs next.
 */
internal class PaperCardPushQueue(
    scope: CoroutineScope,
    private val round: suspend (PaperCardSidecar.Target) -> Unit,
) : PaperCardSidecar.Push {

    private val queue = Channel<PaperCardSidecar.Target>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (target in queue) {
                try {
                    round(target)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope still ends the consumer; every other
                    // failure is swallowed.
                    throw e
                } catch (e: Throwable) {
                    // a failed round must not kill the queue
                }
            }
        }
    }

    override fun push(target: PaperCardSidecar.Target) {
        // Unlimited capacity means this never suspends, so it can be called from non-suspending
        // code.
        queue.trySend(target)
    }
}
