package com.bradania.zotero.reading

import java.util.HashSet
import java.util.LinkedHashMap

/**
 * A publisher template recognised from a PDF's producer metadata, fonts, page size and printed
 * markers. Each template decides which engine heuristics apply through [rules].
 */
enum class PublisherTemplate(val wire: String) {
  ACS("acs"), MDPI("mdpi"), ELSEVIER("elsevier"), SPRINGER("springer"), WILEY("wiley"),
  OXFORD("oxford"), IEEE("ieee"), PLOS("plos"), ARXIV_LATEX("arxivLatex"), LATEX("latex"),
  WORD("word"), UNKNOWN("unknown"),
  ;

  /** The engine heuristics this template opts into. `UNKNOWN` gets [TemplateRules.EVERY_RULE]. */
  val rules: TemplateRules get() = when (this) {
    ACS, WILEY, OXFORD -> TemplateRules(pageTurnColumnBreak = true, pageTurnReferenceContinuation = false)
    MDPI, PLOS -> TemplateRules(pageTurnColumnBreak = false, pageTurnReferenceContinuation = true)
    ELSEVIER, SPRINGER, IEEE, ARXIV_LATEX, LATEX, WORD ->
      TemplateRules(pageTurnColumnBreak = false, pageTurnReferenceContinuation = false)
    UNKNOWN -> TemplateRules.EVERY_RULE
  }

  companion object {
    /**
     * Scores every template on independent signals and returns the one with the highest score,
     * provided that score is at least 2 and no other template shares it; otherwise [UNKNOWN].
     *
     * @param families the font-family names seen in the document.
     * @param markerLines text lines searched for publisher markers such as DOIs and imprints.
     * @param stampLines text lines of the stamp band, searched for a preprint server's stamp.
     */
    fun identify(
      facts: ProfileFacts,
      families: List<String>,
      markerLines: List<String>,
      stampLines: List<String>,
    ): PublisherTemplate {
      // A missing producer or creator becomes empty and so matches no needle.
      val producer = facts.producer.orEmpty().lowercase()
      val creator = facts.creator.orEmpty().lowercase()
      // Font names must equal a needle after lowercasing; unlike the producer checks, a family
      // that merely contains a needle does not match.
      val family = families.mapTo(HashSet()) { it.lowercase() }

      // True when the producer or the creator tool mentions any of the needles.
      fun product(vararg needles: String): Boolean =
        needles.any { producer.contains(it) || creator.contains(it) }

      val latexWorkflow = product("pdftex", "latex", "xetex", "luatex", "dvips", "tex2pdf", "arxiv genpdf")
      val wordWorkflow = product("word", "microsoft", "pdfmaker", "pscript5", "aspose")

      val votes = LinkedHashMap<PublisherTemplate, Int>()
      fun vote(template: PublisherTemplate, weight: Int) {
        // Weights from separate signals add up: the ACS creator and PDFlib pair plus the Arno and
        // Myriad fonts gives ACS 3.
        votes.merge(template, weight, Int::plus)
      }

      // Marker and stamp lines are searched as given, so the lowercase needles only match
      // lowercase text.
      fun markerHas(vararg needles: String): Boolean =
        markerLines.any { line -> needles.any(line::contains) }

      fun stampMentions(needle: String): Boolean = stampLines.any { it.contains(needle) }

      fun hasFont(vararg names: String): Boolean = names.any(family::contains)

      // --- ACS ---
      if ("arbortext publishing engine" in creator && "pdflib" in producer) vote(ACS, 2)
      // Both fonts must be present; either one alone adds nothing.
      if (hasFont("arnopro") && hasFont("myriadpro")) vote(ACS, 1)
      if (markerHas("pubs.acs.org", "american chemical society", "10.1021/") || stampMentions("pubs.acs.org")) {
        vote(ACS, 2)
      }

      // --- MDPI ---
      if (markerHas("mdpi", "10.3390/")) vote(MDPI, 2)
      // Both markers are needed, though they may sit on different lines.
      if (markerHas("academic editor") && markerHas("citation:")) vote(MDPI, 2)
      if (hasFont("urwpalladiol", "palatinolinotype") && latexWorkflow) vote(MDPI, 1)

      // --- Elsevier ---
      if (markerHas("elsevier", "sciencedirect", "10.1016/") || product("elsevier")) vote(ELSEVIER, 2)

      // --- Springer ---
      if (markerHas("springer", "10.1007/") || product("springer")) vote(SPRINGER, 2)
      // A 439x666 pt page, within 2 pt either way.
      if (kotlin.math.abs(facts.pageWidth - 439f) <= 2f && kotlin.math.abs(facts.pageHeight - 666f) <= 2f) {
        vote(SPRINGER, 1)
      }

      // --- Wiley ---
      if (markerHas("wiley", "10.1002/")) vote(WILEY, 2)
      if (hasFont("stixtwotext") && hasFont("arialroundedmtbold")) vote(WILEY, 2)

      // --- OUP ---
      if (markerHas("oxford university press", "academic.oup.com", "10.1093/")) vote(OXFORD, 2)

      // --- IEEE ---
      if (markerHas("10.1109/") || product("ieee") || markerLines.any { line ->
          line.contains("ieee") && (line.contains("transactions") || line.contains("journal") || line.contains("proceedings") || line.contains("©"))
        }) vote(IEEE, 2)

      // --- PLOS ---
      if (markerHas("plos", "10.1371/")) vote(PLOS, 2)
      if ("arbortext layout developer" in creator) vote(PLOS, 1)

      // --- (La)TeX ---
      // The TeX workflow alone favours generic LaTeX; only an arXiv stamp or marker lifts
      // ARXIV_LATEX above it.
      if (latexWorkflow) {
        // Example: a pdfTeX producer alone gives LATEX 2 and ARXIV_LATEX 1; adding an arXiv stamp
        // makes ARXIV_LATEX 3, so it wins.
        vote(LATEX, 2)
        vote(ARXIV_LATEX, 1)
      }
      if (stampMentions("arxiv:") || markerHas("arxiv:")) vote(ARXIV_LATEX, 2)

      // --- Microsoft Word ---
      if (wordWorkflow) vote(WORD, 2)
      // Office fonts count toward WORD only when no TeX workflow was detected.
      if (!latexWorkflow && hasFont("calibri", "cambria", "cambriamath", "dengxian")) vote(WORD, 1)

      // With no votes at all the document is UNKNOWN.
      val top = votes.values.maxOrNull() ?: return UNKNOWN
      // One weight-1 signal never decides: a 439x666 page alone gives SPRINGER 1, which returns
      // UNKNOWN.
      if (top < 2) return UNKNOWN
      // A tie between two templates comes out UNKNOWN rather than whichever was counted first.
      return votes.filterValues { it == top }.keys.singleOrNull() ?: UNKNOWN
    }
  }
}
