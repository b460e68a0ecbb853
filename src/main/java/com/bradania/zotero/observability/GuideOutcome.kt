package com.bradania.zotero.observability

import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideCheck

/**
 * Where a guide check landed. A `Here` verdict splits into two wire keys by
 * its level; the other verdicts map one to one.
 */
enum class GuideOutcome(val wire: String) {
    PARAGRAPH("paragraph"),
    SECTION("section"),
    SECTION_CARD_ELSEWHERE("section_card_elsewhere"),
    CARD_ELSEWHERE("card_elsewhere"),
    USUALLY_ELSEWHERE("usually_elsewhere"),
    CANNOT_TELL("cannot_tell"),
    ;

    /**
     * The when has no else, so a new verdict type will not compile until it is mapped here.
     */
    companion object {
        /** Classifies a verdict to its wire key. */
        fun of(verdict: ReadingGuideCheck.Verdict): GuideOutcome = when (verdict) {
            is ReadingGuideCheck.Verdict.Here ->
                if (verdict.level == ReadingGuide.CheckLevel.PARAGRAPH) PARAGRAPH else SECTION
            is ReadingGuideCheck.Verdict.SectionRightCardElsewhere -> SECTION_CARD_ELSEWHERE
            is ReadingGuideCheck.Verdict.CardElsewhere -> CARD_ELSEWHERE
            is ReadingGuideCheck.Verdict.UsuallyIn -> USUALLY_ELSEWHERE
            // CannotTell is a single object, matched by equality rather than by type.
            ReadingGuideCheck.Verdict.CannotTell -> CANNOT_TELL
        }
    }
}
