package com.bradania.zotero.pdf

import java.text.Normalizer

/**
 * Glyph-code to Unicode text tables for the TeX math fonts: OMX (math extension), OMS (math
 * symbols) and OML (math italic). Each code in these fonts stands for a fixed character, so the
 * text is looked up here by font family and code.
 */
object TexMathCodes {
    /** Which table decodes a BaseFont name, or null when it is not a TeX math font. */
    fun encodingOf(fontName: String): Encoding? {
        // Strip the tag before lowercasing, because SUBSET_TAG only matches uppercase letters:
        // "ABCDEF+CMSY10" becomes "cmsy10".
        val n = fontName.replace(SUBSET_TAG, "").lowercase()
        return when {
            // The first match wins. The anchored face patterns accept bare names such as "cmex10",
            // and the substring tests catch longer names that spell out the family.
            n.matches(OMX_FACE) || "mathextension" in n -> Encoding.OMX
            n.matches(OMS_FACE) || "mathsymbols" in n -> Encoding.OMS
            n.matches(OML_FACE) || "mathitalic" in n -> Encoding.OML
            else -> null
        }
    }

    /**
     * The decoded text for a glyph code, or null when the code is outside 0..127. Codes without
     * a character give an empty string.
     */
    fun text(encoding: Encoding, code: Int): String? {
        // Every table holds exactly 128 entries (8 rows of 16), so this range check is the only
        // guard needed before indexing.
        if (code < 0 || code >= 128) return null
        return when (encoding) {
            Encoding.OMX -> OMX[code]
            Encoding.OMS -> OMS[code]
            Encoding.OML -> OML[code]
        }
    }

    /** The relation with a combining long solidus overlay, composed where Unicode has a precomposed form. */
    fun negated(relation: String): String = Normalizer.normalize(
        relation + "\u0338",
        Normalizer.Form.NFC,
    )

    enum class Encoding { OMX, OMS, OML }

    // A subset tag rewrites the BaseFont as `XXXXXX+Name`; strip it before matching the name.
    private val SUBSET_TAG = Regex("""^[A-Z]{6}\+""")

    // Computer Modern and Latin Modern face names, with an optional design size suffix.
    private val OMX_FACE = Regex("""^(cmex|lmex)\d*$""")
    private val OMS_FACE = Regex("""^(cmsy|cmbsy|lmsy|lmbsy)\d*$""")
    /**
     * After "cmmi" fails at the "b", backtracking lets "cmmib10" match "cmmib". The trailing
     * anchor rejects any suffix other than digits.
     */
    private val OML_FACE = Regex("""^(cmmi|cmmib|lmmi|lmmib)\d*$""")

    // spotless:off
    private val OMX = arrayOf(
        "(", ")", "[", "]", "⌊", "⌋", "⌈", "⌉", "{", "}", "⟨", "⟩", "|", "‖", "/", "\\",
        "(", ")", "(", ")", "[", "]", "⌊", "⌋", "⌈", "⌉", "{", "}", "⟨", "⟩", "/", "\\",
        "(", ")", "[", "]", "⌊", "⌋", "⌈", "⌉", "{", "}", "⟨", "⟩", "/", "\\", "/", "\\",
        "⎛", "⎞", "⎡", "⎤", "⎣", "⎦", "⎢", "⎥", "⎧", "⎫", "⎩", "⎭", "⎨", "⎬", "⎪", "⏐",
        "⎝", "⎠", "⎜", "⎟", "⟨", "⟩", "⨆", "⨆", "∮", "∮", "⨀", "⨀", "⨁", "⨁", "⨂", "⨂",
        "∑", "∏", "∫", "⋃", "⋂", "⨄", "⋀", "⋁", "∑", "∏", "∫", "⋃", "⋂", "⨄", "⋀", "⋁",
        "∐", "∐", "ˆ", "ˆ", "ˆ", "˜", "˜", "˜", "[", "]", "⌊", "⌋", "⌈", "⌉", "{", "}",
        "√", "√", "√", "√", "⎷", "", "", "", "", "", "", "", "", "", "", "",
    )

    /**
     * Code 54 is a bare U+0338 and code 55 is empty. They must stay in step with NEGATION_SLASH
     * and MAPSTO_BAR below.
     */
    private val OMS = arrayOf(
        "−", "⋅", "×", "∗", "÷", "⋄", "±", "∓", "⊕", "⊖", "⊗", "⊘", "⊙", "◯", "∘", "∙",
        "≍", "≡", "⊆", "⊇", "≤", "≥", "⪯", "⪰", "∼", "≈", "⊂", "⊃", "≪", "≫", "≺", "≻",
        "←", "→", "↑", "↓", "↔", "↗", "↘", "≃", "⇐", "⇒", "⇑", "⇓", "⇔", "↖", "↙", "∝",
        "′", "∞", "∈", "∋", "△", "▽", "\u0338", "", "∀", "∃", "¬", "∅", "ℜ", "ℑ", "⊤", "⊥",
        "ℵ", "𝒜", "ℬ", "𝒞", "𝒟", "ℰ", "ℱ", "𝒢", "ℋ", "ℐ", "𝒥", "𝒦", "ℒ", "ℳ", "𝒩", "𝒪",
        "𝒫", "𝒬", "ℛ", "𝒮", "𝒯", "𝒰", "𝒱", "𝒲", "𝒳", "𝒴", "𝒵", "∪", "∩", "⊎", "∧", "∨",
        "⊢", "⊣", "⌊", "⌋", "⌈", "⌉", "{", "}", "⟨", "⟩", "|", "‖", "↕", "⇕", "\\", "≀",
        "√", "⨿", "∇", "∫", "⊔", "⊓", "⊑", "⊒", "§", "†", "‡", "¶", "♣", "♢", "♡", "♠",
    )

    private val OML = arrayOf(
        "Γ", "Δ", "Θ", "Λ", "Ξ", "Π", "Σ", "Υ", "Φ", "Ψ", "Ω", "α", "β", "γ", "δ", "ϵ",
        "ζ", "η", "θ", "ι", "κ", "λ", "μ", "ν", "ξ", "π", "ρ", "σ", "τ", "υ", "ϕ", "χ",
        "ψ", "ω", "ε", "ϑ", "ϖ", "ϱ", "ς", "φ", "↼", "↽", "⇀", "⇁", "", "", "▹", "◃",
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "<", "/", ">", "⋆",
        "∂", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "♭", "♮", "♯", "⌣", "⌢",
        "ℓ", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "ı", "ȷ", "℘", "", "",
    )
    // spotless:on

    /** OMS code of the combining negation slash. */
    const val NEGATION_SLASH = 54

    /** OMS code of the mapsto bar, which carries no text of its own. */
    const val MAPSTO_BAR = 55
}
