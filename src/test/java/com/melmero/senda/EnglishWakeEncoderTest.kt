/*
 * Checks that EnglishWakeEncoder splits each word into the vocabulary pieces with the highest
 * total score and appends a tag. For hey, ▁HE plus Y totals −9 and beats ▁HEY at −10. For senda,
 * ▁SEN plus DA totals −16 and beats ▁S, EN and DA at −23.
 */
package com.melmero.senda

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EnglishWakeEncoderTest {
    private val scores = mapOf("▁HEY" to -10f, "▁HE" to -5f, "Y" to -4f, "▁SEN" to -8f, "DA" to -8f, "▁S" to -9f, "EN" to -6f)

    @Test
    fun splitsEachWordIntoTheBestScoringPieces() {
        assertEquals("▁HE Y ▁SEN DA @hey_senda", EnglishWakeEncoder.encode("hey senda", scores, scores.keys))
        // Pieces outside the vocabulary are not used, even when scored.
        assertEquals("▁HEY ▁S EN DA @hey_senda", EnglishWakeEncoder.encode("hey senda", scores, scores.keys - "▁HE" - "▁SEN"))
    }

    @Test
    fun rejectsAWordThatCannotBeSplit() {
        // No pieces cover bob, so encoding throws IllegalArgumentException.
        val error = assertThrows(IllegalArgumentException::class.java) { EnglishWakeEncoder.encode("hey bob", scores, scores.keys) }
        assertEquals("该唤醒词的发音暂不受模型支持，请换一个词", error.message)
    }
}
