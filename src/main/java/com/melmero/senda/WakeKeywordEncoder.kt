/*
 * Turns a 2-to-8 character Chinese phrase into keyword lines of space-separated initial and final
 * tokens, each ending in " @" plus the phrase. Each character gets its first tone-marked pinyin
 * reading. Every token must be in the given vocabulary, or the phrase is rejected. A second line
 * with third-tone sandhi applied is added only when it differs from the first and all its tokens
 * are in the vocabulary.
 */
package com.melmero.senda

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object WakeKeywordEncoder {
    fun encode(phrase: String, vocabulary: Set<String>): String {
        // The range is the basic CJK Unified Ideographs block.
        require(phrase.length in 2..8 && phrase.all { char -> char in '\u4e00'..'\u9fff' }) {
            "请输入 2 至 8 个汉字"
        }

        val format = HanyuPinyinOutputFormat().apply {
            caseType = HanyuPinyinCaseType.LOWERCASE
            toneType = HanyuPinyinToneType.WITH_TONE_MARK
            vCharType = HanyuPinyinVCharType.WITH_U_UNICODE
        }
        // Two-letter initials come before their one-letter prefixes, so "zhōng" splits into "zh"
        // and "ōng" rather than "z" and "hōng".
        val initials = listOf(
            "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l",
            "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"
        )
        val syllables = phrase.map { char ->
            val pinyin = PinyinHelper.toHanyuPinyinStringArray(char, format)
                ?.firstOrNull()
                ?: throw IllegalArgumentException("无法识别汉字“$char”的发音")
            // Breve-marked vowels are normalized to caron form so the third-tone check below
            // recognizes them.
            pinyin.replace('ă', 'ǎ')
                .replace('ĕ', 'ě')
                .replace('ĭ', 'ǐ')
                .replace('ŏ', 'ǒ')
                .replace('ŭ', 'ǔ')
        }

        // 把音节拆分为声母和韵母。
        fun tokens(values: List<String>): List<String> = values.flatMap { syllable ->
            val initial = initials.firstOrNull { syllable.startsWith(it) }.orEmpty()
            // A syllable with no listed initial yields only its final, because empty tokens are
            // filtered out.
            val final = syllable.substring(initial.length)
            listOf(initial, final).filter { it.isNotEmpty() }
        }

        val original = tokens(syllables)
        require(original.all(vocabulary::contains)) { "该唤醒词的发音暂不受模型支持，请换一个词" }

        val third = "ǎěǐǒǔǚ"
        val second = "áéíóúǘ"
        // 两个三声相连时，前一个读作二声。
        val sandhi = syllables.mapIndexed { index, syllable ->
            if (index < syllables.lastIndex && syllables[index + 1].any { it in third }) {
                syllable.map { char ->
                    val tone = third.indexOf(char)
                    if (tone < 0) char else second[tone]
                }.joinToString("")
            } else {
                syllable
            }
        }
        val connected = tokens(sandhi)

        // distinct() removes the duplicate line when sandhi changes nothing.
        return listOf(original, connected).distinct()
            .filter { row -> row.all(vocabulary::contains) }
            .joinToString("\n") { row -> row.joinToString(" ") + " @" + phrase }
    }
}
