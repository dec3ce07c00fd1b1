/*
 * Holds one user's wake phrase, its encoded keywords and enrolled speaker vectors.
 */
package com.melmero.senda

data class PersonalWakeConfig(
    val phrase: String,
    val keywords: String,
    val embeddings: List<FloatArray>
)
