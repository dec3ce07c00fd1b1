/*
 * Unit-tests the wake-word rules: how WakePhrase normalizes, labels and refuses phrases, how
 * WakeKeywordEncoder builds a keyword line from a phrase and the model's tokens, and how WakeText
 * drops the wake phrase from recognized text. Asset paths are relative to the working directory.
 */
package com.melmero.senda

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WakeRulesTest {
    @Test
    fun wakePhrasesAreNormalizedOrRefused() {
        assertEquals("hey senda", WakePhrase.normalize("  Hey   Senda "))
        assertEquals("声达", WakePhrase.normalize("声达"))
        assertEquals("hey_senda", WakePhrase.label("hey senda"))
        // Every bad input must fail with the same INPUT_HELP message; the input labels the failing
        // assertion.
        for (bad in listOf("声", "你好声达你好声达你", "你好hello", "hi", "x".repeat(33), "hey-senda")) {
            assertEquals(bad, WakePhrase.INPUT_HELP, assertThrows(IllegalArgumentException::class.java) { WakePhrase.normalize(bad) }.message)
        }
    }

    @Test
    fun chineseKeywordsGetASandhiLineFromTheAssetTokens() {
        // Only the first space-separated field of each tokens.txt line is kept as a token.
        val tokens = File("src/main/assets/senda-kws/tokens.txt").readLines().map { it.substringBefore(' ') }.toSet()
        assertEquals(File("src/main/assets/senda-kws/keywords.txt").readText().trim(), WakeKeywordEncoder.encode("你好声达", tokens))
        assertEquals("x iǎo s ēn @小森", WakeKeywordEncoder.encode("小森", tokens))
        // With ǎo removed from the token set, 你好 cannot be encoded, and the encoder must refuse it
        // with this message.
        assertEquals("该唤醒词的发音暂不受模型支持，请换一个词",
            assertThrows(IllegalArgumentException::class.java) { WakeKeywordEncoder.encode("你好", tokens - "ǎo") }.message)
    }

    @Test
    fun theWakePhraseIsStrippedFromRecognizedText() {
        assertEquals("打开灯", WakeText.stripWakePhrase("你好声达，打开灯", "你好声达"))
        // Same sounds, other characters, and one wrong unit in four.
        assertEquals("打开灯", WakeText.stripWakePhrase("你好升达。打开灯", "你好声达"))
        assertEquals("关灯", WakeText.stripWakePhrase("你好大达 关灯", "你好声达"))
        assertEquals("call mom", WakeText.stripWakePhrase("Hey sender, call mom", "hey senda"))
        assertEquals("今天天气", WakeText.stripWakePhrase(" 今天天气 ", "你好声达"))
    }
}
