package com.melmero.senda

import android.content.Context
import android.util.Log

/**
 * Listens for one spoken command after a wake. The capture loop feeds every read with its end on
 * the capture's sample clock; a command replays the recent audio from `since` on, then follows the
 * live audio until the recogniser's endpoint or a cap.
 */
object VoiceCommand {
    private const val RATE = 16_000
    private const val MAX_SAMPLES = RATE * 10
    private val recent = ShortArray(RATE * 5)
    private var clock = 0L
    /** The first sample of the current capture that the ring holds. */
    private var origin = 0L

    @Volatile var active = false
        private set

    @Synchronized
    fun accept(samples: ShortArray, count: Int, end: Long) {
        // A new capture restarts the clock: what the ring holds from before is not replayed.
        if (end - count != clock) origin = end - count
        for (i in 0 until count) recent[((end - count + i) % recent.size).toInt()] = samples[i]
        clock = end
    }

    /** The samples from `from` to the clock that the ring still holds, and the clock. */
    @Synchronized
    private fun read(from: Long): Pair<ShortArray, Long> {
        val start = maxOf(from, clock - recent.size, origin)
        return ShortArray(maxOf(0L, clock - start).toInt()) { recent[((start + it) % recent.size).toInt()] } to clock
    }

    fun begin(
        context: Context,
        phrase: String,
        since: Long,
        onCommand: (String, ShortArray) -> Unit,
        onState: (String, String) -> Unit,
    ) {
        synchronized(this) { if (active) return; active = true }
        val app = context.applicationContext
        onState("listening", "请说出你的指令…")
        Thread({
            try {
                val recognizer = SpeechModels.recognizer(app)
                val stream = recognizer.createStream()
                var audio = ShortArray(0)
                val text = try {
                    var from = since
                    val deadline = System.currentTimeMillis() + 15_000
                    while (audio.size < MAX_SAMPLES && System.currentTimeMillis() < deadline) {
                        val (chunk, next) = read(from)
                        from = next
                        if (chunk.isEmpty()) { Thread.sleep(50); continue }
                        audio += chunk
                        stream.acceptWaveform(FloatArray(chunk.size) { chunk[it] / 32768f }, RATE)
                        while (recognizer.isReady(stream)) recognizer.decode(stream)
                        if (recognizer.isEndpoint(stream)) break
                    }
                    WakeText.stripWakePhrase(recognizer.getResult(stream).text, phrase)
                } finally {
                    stream.release()
                }
                if (text.isBlank()) onState("empty", "没有听清指令，请再说一次") else onCommand(text, audio)
            } catch (error: Exception) {
                Log.w("SendaVoice", "Voice command failed: ${error.javaClass.simpleName}")
                onState("error", "语音指令识别失败：${error.message ?: "请重试"}")
            } finally {
                active = false
            }
        }, "senda-voice-command").start()
    }
}
