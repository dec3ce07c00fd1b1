/*
 * Checks that a user's wake phrase is either 2 to 8 CJK characters or 3 to 32 characters of
 * English words. It collapses whitespace first, returns the phrase lowercased, and throws
 * IllegalArgumentException carrying INPUT_HELP otherwise.
 */
package com.melmero.senda

object WakePhrase {
    const val INPUT_HELP = "请输入 2 至 8 个汉字，或 3 至 32 个英文字母与空格（如 hey senda）"
    private val english = Regex("[A-Za-z]+(?: [A-Za-z]+)*")

    fun normalize(value: String): String {
        val phrase = value.trim().replace(Regex("\\s+"), " ")
        // Lengths are measured after collapsing, so "hey   senda" counts as 9.
        val valid = phrase.length in 2..8 && phrase.all { it in '\u4e00'..'\u9fff' } ||
            phrase.length in 3..32 && english.matches(phrase)
        require(valid) { INPUT_HELP }
        return phrase.lowercase()
    }

    fun isEnglish(phrase: String): Boolean = english.matches(phrase)

    fun label(phrase: String): String = phrase.replace(' ', '_')
}
