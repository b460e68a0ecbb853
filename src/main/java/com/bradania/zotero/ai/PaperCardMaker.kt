package com.bradania.zotero.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Paper Card 재료를 만들고 보관하는 현재 세션용 orchestration. UI 상태만 holding하고, PDF
 * 추출/API 호출/sidecar 쓰기는 위임한다 — caller의 scope 위에서 돌린다.
 *
 * 상태는 메모리에만 있으므로 재시작해도 이어지지 않는다.
 */
class PaperCardMaker(
    private val gate: () -> Boolean,
    private val structure: suspend (File) -> ByteArray,
    private val generator: () -> TextGenerator,
    private val keeper: PaperCardSidecar.Keeper,
    private val made: () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    enum class Phase { IDLE, MAKING, FAILED }

    var phase by mutableStateOf(Phase.IDLE)
        private set
    var refused by mutableStateOf(false)
        private set
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        private set

    private var job: Job? = null

    /**
     * 카드 생성을 시작한다. 이미 생성 중이거나 keepsCard가 아니거나 PDF 파일이 없거나 gate가
     * 막으면 시작하지 않고 false를 돌려준다. 성공은 sidecar 쓰기가 끝난 뒤에만 [onKept]로 알린다.
     */
    fun make(
        scope: CoroutineScope,
        paper: PaperCardSidecar.Paper,
        previous: PaperCardSidecar.SidecarCard? = null,
        onKept: () -> Unit = {},
    ): Boolean {
        // A second call while a card is being made returns false and leaves the running job and
        // its state untouched.
        if (phase == Phase.MAKING || !paper.keepsCard) return false
        val pdf = paper.pdf?.takeIf { it.isFile } ?: return false
        if (!gate()) return false
        // Clear the previous run's refusal and provider error so neither shows while this card is
        // being made.
        phase = Phase.MAKING
        refused = false
        providerFailure = null
        job = scope.launch {
            // Each run gets its own generator, closed in finally after success, failure or
            // cancellation.
            val gen = generator()
            try {
                val structureJson = structure(pdf)
                val paragraphs = withContext(Dispatchers.Default) {
                    PaperCardBuilder.paragraphs(structureJson)
                }
                val card = PaperCardBuilder.card(paragraphs, gen)
                // 이전 카드의 작성 시각을 함께 넘겨 작성 시각을 정한다.
                val madeAt = PaperCardAvailability.madeAt(now(), previous?.madeAtEpochSeconds)
                // A null card skips the write and ends in FAILED with neither refused nor
                // providerFailure set.
                val kept = card != null && PaperCardSidecar.keep(
                    pdf, paper.documentId, paper.groupId, paper.isSample, card,
                    paper.contentSha1, keeper, madeAt,
                )
                phase = if (kept) Phase.IDLE else Phase.FAILED  // 카드 미생성/저장 실패 = 카드 없음
                if (kept) {
                    // 저장이 끝난 뒤에만 성공을 알린다.
                    made()
                    onKept()
                }
            } catch (e: CancellationException) {
                // Rethrow so the job still ends as cancelled; only the phase is reset, and only
                // while this job is still the current one.
                if (job === coroutineContext[Job]) phase = Phase.IDLE
                throw e
            } catch (e: Exception) {
                // refusal과 그 외 오류를 구분 — refusal이면 providerFailure를 비운다.
                refused = (e as? TextGenerationException)?.reason ==
                    TextGenerationException.Reason.REFUSED
                providerFailure = if (refused) null else OwnKeyMessage.behind(e)
                phase = Phase.FAILED
            } finally {
                (gen as? AutoCloseable)?.close()
            }
        }
        return true
    }

    fun cancel() {
        job?.cancel()
        job = null
        // Reset here as well, since the cancelled job may not reach its catch before phase is
        // read; FAILED stays.
        if (phase == Phase.MAKING) phase = Phase.IDLE
    }
}
