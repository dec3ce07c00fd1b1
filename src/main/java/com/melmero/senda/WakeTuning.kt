/*
 * Holds seven wake tuning values, checks their ranges, and stores them in the private preferences
 * file "wake_tuning". load reads each key, falling back to the constructor defaults. save
 * validates, writes synchronously, and only then bumps the shared revision counter, so readers can
 * compare revision to notice a newer save.
 */
package com.melmero.senda

import android.content.Context

/**
 * 唤醒 7 个参数，缺省值走 data class 默认参数。
 */
data class WakeTuning(
    val threshold: Float = 0.18f,
    val score: Float = 2.0f,
    val speakerThreshold: Double = 0.45,
    val trailingBlanks: Int = 2,
    val activePaths: Int = 8,
    val cooldownMs: Int = 300,
    val verifySpeaker: Boolean = true,
) {
    /** 校验通过返回 this，否则抛 IllegalArgumentException。 */
    fun validate(): WakeTuning {
        require(!threshold.isInfinite() && !threshold.isNaN() && threshold in 0.01f..0.99f) { "关键词阈值须为 0.01–0.99" }
        require(!score.isInfinite() && !score.isNaN() && score in 0.1f..10f) { "关键词加分须为 0.1–10" }
        require(!speakerThreshold.isNaN()
            && !speakerThreshold.isInfinite() && speakerThreshold in 0.0..1.0) { "声纹阈值须为 0–1" }
        // The three integer limits share one message; activePaths = 0 fails even when the other
        // two are in range.
        require(trailingBlanks in 1..10 && activePaths in 1..32 && cooldownMs in 0..5000) {
            "结束确认须为 1–10，候选路径须为 1–32，重复抑制须为 0–5000 ms"
        }
        return this
    }

    /**
     * Floats are widened to Double, so every decimal value in the map has the same type.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "threshold" to threshold.toDouble(), "score" to score.toDouble(),
        "speakerThreshold" to speakerThreshold, "trailingBlanks" to trailingBlanks,
        "activePaths" to activePaths, "cooldownMs" to cooldownMs, "verifySpeaker" to verifySpeaker,
    )

    companion object {
        /** 每次成功保存后递增。 */
        @Volatile var revision: Long = 0; private set

        fun load(context: Context): WakeTuning {
            val prefs = context.getSharedPreferences("wake_tuning", Context.MODE_PRIVATE)
            // speakerThreshold is stored as a Float, so a saved 0.45 comes back as that Float
            // widened to Double, not exactly 0.45; loaded values are not validated here.
            return WakeTuning(
                prefs.getFloat("threshold", 0.18f), prefs.getFloat("score", 2.0f),
                prefs.getFloat("speakerThreshold", 0.45f).toDouble(),
                prefs.getInt("trailingBlanks", 2), prefs.getInt("activePaths", 8),
                prefs.getInt("cooldownMs", 300), prefs.getBoolean("verifySpeaker", true),
            )
        }

        fun save(context: Context, tuning: WakeTuning) {
            // Throws before any write, so an out-of-range tuning leaves the stored values
            // unchanged.
            tuning.validate()
            // commit writes synchronously and returns false on failure; check then throws
            // IllegalStateException before revision changes.
            check(
                context.getSharedPreferences("wake_tuning", Context.MODE_PRIVATE).edit()
                    .putFloat("threshold", tuning.threshold).putFloat("score", tuning.score)
                    .putFloat("speakerThreshold", tuning.speakerThreshold.toFloat())
                    .putInt("trailingBlanks", tuning.trailingBlanks).putInt("activePaths", tuning.activePaths)
                    .putInt("cooldownMs", tuning.cooldownMs).putBoolean("verifySpeaker", tuning.verifySpeaker)
                    .commit()
            ) { "参数保存失败" }
            revision++
        }
    }
}
