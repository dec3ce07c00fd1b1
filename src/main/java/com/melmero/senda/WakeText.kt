/*
 * Removes a spoken wake phrase from the start of recognized text and returns what follows. Both
 * strings become sequences of sound units: one folded pinyin syllable per CJK character, and one
 * lowercased unit per Latin or digit run. The best fuzzy occurrence of the phrase's units is then
 * found by a unit-level edit distance, in which same() decides whether two units count as equal.
 * The text is cut just after the matched units, and leading punctuation is dropped. The shared
 * pinyin format is only read after setup.
 */
package com.melmero.senda

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object WakeText {
    /**
     * The sound field is the comparison key. The end field is the offset in the source text just
     * past this unit, which is used to cut the text.
     */
    private data class Spoken(val sound: String, val end: Int)

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }
    private val leading = Regex("^[\\s,，.。!！?？、:：;；~～…\\-]+")

    fun stripWakePhrase(text: String, phrase: String): String {
        val source = units(text)
        val wake = units(phrase).map { it.sound }
        if (wake.isEmpty() || source.isEmpty()) return text.trim()
        // Phrases of four or more units tolerate one inserted, dropped or misheard unit; shorter
        // phrases must match exactly.
        val allowedErrors = if (wake.size >= 4) 1 else 0
        // Best fuzzy match of the wake phrase: (score, index of the unit after the match)
        var best: Pair<Int, Int>? = null
        for (start in source.indices) {
            // For a 4-unit phrase, window lengths are 3..5, clipped to the units left after start;
            // a 2-unit phrase tries only length 2.
            for (length in max(1, wake.size - allowedErrors)..min(source.size - start, wake.size + allowedErrors)) {
                val sounds = source.subList(start, start + length).map { it.sound }
                val errors = distance(sounds, wake)
                // Errors outweigh any length difference. With equal scores the strict comparison
                // keeps the earliest start.
                val score = errors * 10 + abs(length - wake.size)
                if (errors <= allowedErrors && (best == null || score < best!!.first)) {
                    best = score to (start + length)
                }
            }
            // A score of 0 cannot be beaten, so scanning stops at the first exact match.
            if (best?.first == 0) break
        }
        val last = best?.second ?: return text.trim()
        // The window length is at least 1, so last - 1 is a valid unit. For "小森你好，打开灯" with phrase
        // "小森你好", the text after 好 is "，打开灯", which becomes "打开灯".
        return leading.replace(text.substring(source[last - 1].end), "").trim()
    }

    private fun units(text: String): List<Spoken> {
        val result = mutableListOf<Spoken>()
        var index = 0
        while (index < text.length) {
            val char = text[index]
            if (char in '\u4e00'..'\u9fff') {
                val readings = PinyinHelper.toHanyuPinyinStringArray(char, format)
                // A character with no pinyin reading is compared by the character itself.
                val sound = readings?.firstOrNull()?.let(::sound) ?: char.toString()
                result.add(Spoken(sound, index + 1))
                index++
            } else if (char.isLetterOrDigit()) {
                val start = index
                // A Latin run stops at a CJK character, so "hey森" yields "hey" and then 森's
                // syllable.
                while (index < text.length && text[index].isLetterOrDigit() && text[index] !in '\u4e00'..'\u9fff') {
                    index++
                }
                result.add(Spoken(text.substring(start, index).lowercase(), index))
            } else {
                index++
            }
        }
        return result
    }

    // Folds retroflex initials and -ng finals so similar-sounding syllables compare equal
    private fun sound(pinyin: String): String {
        var value = pinyin.trimEnd('1', '2', '3', '4', '5')
        value = when {
            value.startsWith("zh") -> "z${value.substring(2)}"
            value.startsWith("ch") -> "c${value.substring(2)}"
            value.startsWith("sh") -> "s${value.substring(2)}"
            else -> value
        }
        // Combined with the initial folding, "zhang" becomes "zang" and then "zan", matching
        // "zan".
        if (value.endsWith("ng")) value = value.dropLast(1)
        return value
    }

    private fun same(left: String, right: String): Boolean {
        if (left == right) return true
        // Fuzzy comparison applies only to all-lowercase a–z units of at least 3 letters; digits
        // and pinyin fallbacks must match exactly.
        if (!left.all { it in 'a'..'z' } || !right.all { it in 'a'..'z' } || min(left.length, right.length) < 3) return false
        // One edit is allowed per three letters of the longer unit: "senda" vs "sendo" gives 1 × 3
        // ≤ 5.
        return levenshtein(left, right) * 3 <= max(left.length, right.length)
    }

    private fun levenshtein(left: String, right: String): Int {
        // Single-row dynamic programming: diagonal carries the previous row's value at j-1 before
        // it is overwritten.
        val row = IntArray(right.length + 1) { it }
        for (i in 1..left.length) {
            var diagonal = row[0]
            row[0] = i
            for (j in 1..right.length) {
                val above = row[j]
                val cost = if (left[i - 1] == right[j - 1]) 0 else 1
                row[j] = min(min(row[j] + 1, row[j - 1] + 1), diagonal + cost)
                diagonal = above
            }
        }
        return row[right.length]
    }

    /**
     * Uses the same single-row edit distance as levenshtein, over units instead of letters, with
     * same() deciding substitution cost.
     */
    private fun distance(left: List<String>, right: List<String>): Int {
        val row = IntArray(right.size + 1) { it }
        for (i in 1..left.size) {
            var diagonal = row[0]
            row[0] = i
            for (j in 1..right.size) {
                val above = row[j]
                val cost = if (same(left[i - 1], right[j - 1])) 0 else 1
                row[j] = min(min(row[j] + 1, row[j - 1] + 1), diagonal + cost)
                diagonal = above
            }
        }
        return row[right.size]
    }
}
