/*
 * Models a page colour as one of four fixed presets or a custom RGB value, and converts it to and
 * from the string kept in settings. fromRaw parses that string. fromRgb first lifts any colour
 * through readable until its relative luminance reaches at least 0.5. It then returns the preset
 * with the same RGB, or wraps the colour as custom. The rendering helpers derive an opaque ARGB, a
 * tint, a surround darkened by 0.94 and a multiply colour matrix. Paper and darkened mode return
 * caller-supplied colours or null instead.
 */
package com.bradania.zotero.ui

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 文献页本身的颜色：纸色、几个预设色，或者用户自己挑的颜色。
 */
class PageColor private constructor(val kind: Kind, val rgb: Int) {

    /** 页色的种类；CUSTOM 没有固定的颜色 */
    enum class Kind(val word: String, val rgb: Int?) {
        /**
         * Preset values are 24-bit RGB without alpha; argb adds full opacity when drawing.
         */
        PAPER("paper", 0xffffff),
        SEPIA("sepia", 0xf4ecd8),
        GREEN("green", 0xcfe3d6),
        GRAY("gray", 0xe4e4e4),
        CUSTOM("custom", null),
    }

    val isPaper get() = kind == Kind.PAPER

    /** 是不是用户自己挑出来、又不同于任何预设的颜色 */
    val isCustom get() = kind == Kind.CUSTOM

    /**
     * 要存进设置里的样子：纸色为空串、预设存词、自定义存 #RRGGBB。
     */
    val rawValue: String
        get() = when (kind) {
            // Paper is stored as an empty string, which fromRaw maps back to PAPER.
            Kind.PAPER -> ""
            Kind.SEPIA, Kind.GREEN, Kind.GRAY -> kind.word
            Kind.CUSTOM -> hex(rgb)
        }

    /**
     * 给"改了什么"用的名字：只认内置预设，自定义统称 custom。
     */
    val analyticsWord get() = kind.word

    /**
     * 和 [from] 的词不同就返回新的词，否则为 null。
     */
    fun changeWord(from: PageColor): String? {
        // All custom colours share the word "custom", so switching from one custom colour to
        // another returns null.
        val word = analyticsWord
        return word.takeIf { it != from.analyticsWord }
    }

    /** 不透明的颜色 */
    val argb get() = 0xff000000.toInt() or rgb

    /**
     * 纸色为 null，其他为不透明的颜色。
     */
    val tint: Int? get() = argb.takeIf { !isPaper }

    /**
     * 外围一圈的颜色：纸色用给定的颜色，其他把各通道乘 [SURROUND_FACTOR] 压暗一点。
     */
    fun surround(paperSurround: Int): Int {
        if (isPaper) return paperSurround
        // Each channel is scaled by 0.94 and rounded: sepia red 0xf4 = 244 becomes 229.36, which
        // rounds to 229.
        return ((0xff shl 24) or (darker(red(rgb)) shl 16) or (darker(green(rgb)) shl 8) or darker(blue(rgb))).toInt()
    }

    /**
     * 变暗时用 darkSurround，否则同 [surround]。
     */
    fun surround(paperSurround: Int, darkened: Boolean, darkSurround: Int): Int = when {
        darkened -> darkSurround
        else -> surround(paperSurround)
    }

    private fun darker(channel: Int): Int = (channel * SURROUND_FACTOR).roundToInt().coerceIn(0, 255)

    /** 暗色时为 null，否则同 [tint] */
    fun readingPaper(dark: Boolean): Int? = if (dark) null else tint

    /** 变暗时用 darkPaper，否则用 [argb] */
    fun translationPaper(darkened: Boolean, darkPaper: Int): Int =
        if (darkened) darkPaper else argb

    /** 变暗或纸色时不需要矩阵 */
    fun pageMatrix(darkened: Boolean): FloatArray? = if (darkened || isPaper) null else multiplyMatrix()

    /**
     * 纯连乘的颜色矩阵：各通道乘以本色，透明度不变。
     */
    fun multiplyMatrix() =
        floatArrayOf(
            red(rgb) / 255f, 0f, 0f, 0f, 0f,
            0f, green(rgb) / 255f, 0f, 0f, 0f,
            0f, 0f, blue(rgb) / 255f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        )

    override fun equals(other: Any?) =
        other is PageColor && other.kind == kind && other.rgb == rgb

    override fun hashCode() = kind.hashCode() * 31 + rgb

    override fun toString() = "PageColor(${rawValue.ifEmpty { "paper" }})"

    companion object {
        const val SURROUND_FACTOR = 0.94
        /**
         * CUSTOM is filtered out because its rgb is null; the list keeps enum order, so PAPER
         * comes first.
         */
        val PRESETS = Kind.entries.mapNotNull { kind -> kind.rgb?.let { PageColor(kind, it) } }
        val PAPER = kind(Kind.PAPER)
        val SEPIA = kind(Kind.SEPIA)
        val GREEN = kind(Kind.GREEN)
        val GRAY = kind(Kind.GRAY)

        private fun kind(kind: Kind) = PRESETS.first { it.kind == kind }

        /**
         * 设置里读出来的值：预设词对应预设，#rrggbb 交给 [fromRgb]，其余都当成纸。
         */
        fun fromRaw(raw: String?): PageColor {
            // Only tabs and Unicode space-separator characters are trimmed from the ends.
            val value = raw.orEmpty().trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
            if (value.isEmpty()) return PAPER
            // Preset words match case-insensitively; paper is skipped because its rawValue is
            // empty.
            val known = PRESETS.firstOrNull { !it.isPaper && it.rawValue == value.lowercase() }
            if (known != null) return known
            // Requires exactly '#' plus six hex digits of either case, e.g. "#F4ECD8" gives
            // 0xf4ecd8, which fromRgb resolves to SEPIA.
            if (value.length == 7 && value[0] == '#' && value.drop(1).all { it in "0123456789abcdefABCDEF" }) {
                return fromRgb(value.drop(1).toInt(16))
            }
            return PAPER
        }

        /**
         * [readable] 要求的最低相对亮度。
         */
        const val MINIMUM_LUMINANCE = 0.5

        private const val OPAQUE = 0xff shl 24

        /**
         * Matching happens after readable, so a dark input that brightens to exactly a preset's
         * value becomes that preset.
         */
        fun fromRgb(rgb: Int) =
            PRESETS.firstOrNull { it.rgb == readable(rgb) } ?: PageColor(Kind.CUSTOM, readable(rgb))

        /** 亮度不够 [MINIMUM_LUMINANCE] 的颜色向白色混合，二分到刚好够 */
        fun readable(rgb: Int): Int {
            // Drops any alpha byte before measuring.
            val color = rgb and 0xffffff
            if (relativeLuminance(color) >= MINIMUM_LUMINANCE) return color
            var lower = 0.0
            var upper = 1.0
            // Twenty-four halvings narrow the white-mix fraction to about 6e-8; upper always meets
            // the threshold, since a fraction of 1.0 yields white with luminance 1.
            repeat(24) {
                val mid = (lower + upper) / 2
                if (relativeLuminance(readable(color, mid)) >= MINIMUM_LUMINANCE) upper = mid
                else lower = mid
            }
            return readable(color, upper)
        }

        private fun readable(color: Int, keep: Double): Int {
            fun channel(value: Int) =
                (value + (255 - value) * keep).let { kotlin.math.ceil(it).toInt() }.coerceIn(0, 255)
            return rgbOf(channel(red(color)), channel(green(color)), channel(blue(color)))
        }

        /** sRGB 相对亮度 */
        fun relativeLuminance(rgb: Int): Double {
            fun linear(value: Int): Double {
                val channel = value / 255.0
                return if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
            }
            // Uses Rec. 709 weights on the linearised channels, so white gives 1.0 and black gives
            // 0.
            return 0.2126 * linear(red(rgb)) + 0.7152 * linear(green(rgb)) + 0.0722 * linear(blue(rgb))
        }

        private fun red(rgb: Int) = (rgb shr 16) and 0xff
        private fun green(rgb: Int) = (rgb shr 8) and 0xff
        private fun blue(rgb: Int) = rgb and 0xff

        fun channels(rgb: Int): Triple<Int, Int, Int> = Triple(red(rgb), green(rgb), blue(rgb))

        /**
         * Out-of-range channels are clamped to 0..255 rather than overflowing into neighbouring
         * bytes.
         */
        fun rgbOf(red: Int, green: Int, blue: Int): Int =
            (red.coerceIn(0, 255) shl 16) or (green.coerceIn(0, 255) shl 8) or blue.coerceIn(0, 255)

        private fun hex(rgb: Int) =
            "#" + (rgb and 0xffffff).toString(16).uppercase().padStart(6, '0')
    }
}
