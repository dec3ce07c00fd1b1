/*
 * Turns an English wake phrase into one keyword line: each word, upper-cased as the model's pieces
 * are and prefixed with "▁", is split into the pieces of the highest total score that are both
 * scored and in the vocabulary. A word with no such split rejects the phrase.
 */
package com.melmero.senda

object EnglishWakeEncoder {
    fun encode(phrase: String, scores: Map<String, Float>, vocabulary: Set<String>): String {
        val pieces = phrase.trim().split(' ').filter { it.isNotEmpty() }.flatMap { word ->
            val text = "▁" + word.uppercase()
            // best[i]: the highest score of a split of text's first i characters, with its last cut.
            val best = DoubleArray(text.length + 1) { Double.NEGATIVE_INFINITY }
            val cut = IntArray(text.length + 1)
            best[0] = 0.0
            for (end in 1..text.length) for (start in 0 until end) {
                val piece = text.substring(start, end)
                val score = scores[piece] ?: continue
                if (piece in vocabulary && best[start] + score > best[end]) {
                    best[end] = best[start] + score
                    cut[end] = start
                }
            }
            require(best[text.length] > Double.NEGATIVE_INFINITY) { "该唤醒词的发音暂不受模型支持，请换一个词" }
            val split = mutableListOf<String>()
            var end = text.length
            while (end > 0) { split.add(0, text.substring(cut[end], end)); end = cut[end] }
            split
        }
        return pieces.joinToString(" ") + " @" + WakePhrase.label(phrase)
    }
}
