/*
 * Collects microphone samples into 100 ms chunks on the caller's thread and passes them through a
 * bounded queue to one worker thread that runs a sherpa-onnx keyword spotter. The worker rebuilds
 * the spotter and its stream whenever the PersonalWake or WakeTuning revision changes. It also
 * keeps the last 3 s of audio in a ring buffer, so that a keyword hit can be checked against
 * enrolled speaker embeddings before onWake fires. start() must come before accept() has any
 * effect. stop() retires the run flag and interrupts the worker, and flush() discards buffered
 * audio and asks the worker to reset.
 */
package com.melmero.senda

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/** Serial owner of keyword spotting; microphone callbacks never see recognizer state. */
internal class WakeWordEngine(
    private val context: Context,
    private val onStatus: (state: String, message: String) -> Unit,
    private val onWake: (keyword: String, end: Long) -> Unit,
) {
    /**
     * The arithmetic in accept() treats end as a sample position, so for each chunk end marks its
     * last sample.
     */
    private class Chunk(val samples: ShortArray, val end: Long)

    @Volatile private var alive = AtomicBoolean(false)
    private val dropped = AtomicBoolean(false)
    /**
     * Holds 30 chunks, about 3 s of audio at 100 ms per chunk.
     */
    private val frames = ArrayBlockingQueue<Chunk>(30)
    /**
     * Holds 1600 samples, which is 100 ms at the 16 kHz rate passed to acceptWaveform.
     */
    private val pending = ShortArray(1_600)
    private var pendingCount = 0
    private var thread: Thread? = null

    fun start() {
        // A second start() while a worker still owns the flag returns without starting a new
        // worker.
        if (!alive.compareAndSet(false, true)) return
        WakeDebug.reset()
        onStatus("loading", "正在加载唤醒模型")
        // The worker captures this flag object, so it keeps watching it even after stop() replaces
        // the field.
        val running = alive
        thread = Thread({ run(running) }, "senda-keyword-spotter").apply(Thread::start)
    }

    fun accept(samples: ShortArray, count: Int, end: Long) {
        if (!alive.get() || count <= 0) return
        var offset = 0
        while (offset < count && alive.get()) {
            // Copies only as many samples as fit in the partial chunk; with pendingCount 1000 and
            // count 2000, take is 600 and the rest fills the next chunk.
            val take = min(count - offset, pending.size - pendingCount)
            samples.copyInto(pending, pendingCount, offset, offset + take)
            offset += take
            pendingCount += take
            if (pendingCount != pending.size) continue
            // pending is reused, so the queue gets a copy. With end E, count 2000 and an empty
            // buffer, the first chunk's end is E - 2000 + 1600 = E - 400.
            val chunk = Chunk(pending.copyOf(), end - count + offset)
            pendingCount = 0
            // When the queue is full, the whole backlog of about 3000 ms is dropped. The dropped
            // flag then makes the worker reset, because the audio now has a gap.
            if (!frames.offer(chunk)) {
                val approxMs = frames.size * 100
                WakeDebug.event("overflows", "音频队列溢出，丢弃约 $approxMs ms，重置识别")
                frames.clear()
                dropped.set(true)
                frames.offer(chunk)
            }
        }
    }

    fun stop() {
        alive.set(false)
        // The next start() gets a new flag, which this thread's cleanup cannot clear.
        alive = AtomicBoolean(false)
        // The interrupt wakes the worker from poll(), which makes run() return through its finally
        // block.
        thread?.interrupt()
    }

    /**
     * Discards the partial chunk and the queued chunks; dropped makes the worker reset the stream
     * and the ring buffer before it decodes again.
     */
    fun flush() {
        pendingCount = 0
        frames.clear()
        dropped.set(true)
    }

    private fun run(alive: AtomicBoolean) {
        var detector: KeywordSpotter? = null
        var stream: OnlineStream? = null
        var speaker: SpeakerEmbeddingExtractor? = null

        // Clearing `alive` makes accept() stop queuing and lets start() launch a new thread. The
        // stream is released before the detector that created it. After a stop(), the queue
        // belongs to the next start().
        fun cleanup() {
            alive.set(false)
            try { stream?.release() } catch (ignored: Exception) {}
            try { speaker?.release() } catch (ignored: Exception) {}
            try { detector?.release() } catch (ignored: Exception) {}
            if (alive === this.alive) frames.clear()
        }

        try {
            var config: PersonalWakeConfig? = null
            var tuning = WakeTuning.load(context)
            var tuningRevision = -1L
            var source = -1L
            // A ring buffer of 48000 floats holds 3 s at 16 kHz. writeIndex is the next slot, and
            // available counts valid samples up to 48000.
            val samples = FloatArray(48_000)
            var writeIndex = 0
            var available = 0
            // A value of 0 means no wake has been accepted yet, so the cooldown check is skipped.
            var lastWake = 0L
            var silentChunks = 0

            while (alive.get()) {
                val revision = PersonalWake.revision
                val currentTuningRevision = WakeTuning.revision
                // Reloads on the first pass and whenever either revision differs from the one the
                // current model was built for.
                if (stream == null || source != revision || tuningRevision != currentTuningRevision) {
                    onStatus("loading", "正在应用唤醒参数并加载模型")
                    stream?.release()
                    stream = null
                    speaker?.release()
                    speaker = null
                    config = PersonalWake.load(context)
                    val phrase = config?.phrase ?: "你好声达"
                    tuning = WakeTuning.load(context)
                    detector?.release()
                    detector = null
                    detector = PersonalWake.spotter(context, phrase, tuning)
                    if (config != null && tuning.verifySpeaker) speaker = PersonalWake.extractor(context)
                    stream = detector.createStream(config?.keywords.orEmpty())
                    source = revision
                    tuningRevision = currentTuningRevision
                    WakeDebug.update(
                        "active" to tuning.toMap(),
                        "phrase" to phrase,
                        "personal" to (config != null),
                    )
                    WakeDebug.event("reloads", "模型已就绪，参数已应用；配置切换会清空音频队列")
                    // Audio buffered or queued under the old configuration is discarded, and the
                    // cooldown starts over.
                    writeIndex = 0
                    available = 0
                    lastWake = 0L
                    frames.clear()
                    onStatus("listening", "正在监听“${config?.phrase ?: "你好声达"}”")
                }

                val activeStream = stream ?: continue
                val activeDetector = detector ?: continue
                // The 250 ms timeout lets the loop recheck alive and the revisions even when no
                // audio arrives.
                val chunk = try {
                    frames.poll(250, TimeUnit.MILLISECONDS)
                } catch (interrupted: InterruptedException) {
                    return
                } ?: continue

                // getAndSet clears the flag, so each drop or flush causes exactly one reset.
                if (dropped.getAndSet(false)) {
                    activeDetector.reset(activeStream)
                    writeIndex = 0
                    available = 0
                }
                val processStarted = SystemClock.elapsedRealtimeNanos()
                // Each chunk is 100 ms, so 50 all-zero chunks mean 5 seconds of digital silence.
                if (chunk.samples.all { it.toInt() == 0 }) {
                    silentChunks++
                    if (silentChunks == 50) {
                        WakeDebug.event("silenced", "麦克风连续 5 秒只有静音数据，可能被系统语音助手或其他应用占用")
                        Log.w("SendaWake", "microphone delivers digital silence")
                    }
                } else {
                    silentChunks = 0
                }
                // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 32767 becomes about
                // 0.99997.
                val floatSamples = FloatArray(chunk.samples.size) { chunk.samples[it] / 32768f }
                for (value in floatSamples) {
                    samples[writeIndex] = value
                    writeIndex = (writeIndex + 1) % samples.size
                    available = minOf(samples.size, available + 1)
                }
                activeStream.acceptWaveform(floatSamples, sampleRate = 16_000)

                // Decodes every frame the stream has ready before it takes the next chunk.
                while (alive.get() && activeDetector.isReady(activeStream)) {
                    activeDetector.decode(activeStream)
                    val detectedKeyword = activeDetector.getResult(activeStream).keyword
                    if (detectedKeyword.isBlank()) continue
                    // Resets after any non-blank result, so one utterance is not reported again on
                    // later frames.
                    activeDetector.reset(activeStream)
                    val detectedPhrase = config?.phrase ?: "你好声达"
                    // Results other than the label of the active phrase are ignored.
                    if (detectedKeyword != WakePhrase.label(detectedPhrase)) continue
                    WakeDebug.event("hits", "关键词命中：$detectedPhrase")
                    Log.d("SendaWake", "live keyword detected")
                    val now = SystemClock.elapsedRealtime()
                    // With cooldownMs 2000, a hit at 11500 after a wake at 10000 is suppressed.
                    // Suppressed hits do not move lastWake.
                    if (lastWake != 0L && now - lastWake < tuning.cooldownMs) {
                        WakeDebug.event("duplicates", "重复触发已抑制（${tuning.cooldownMs} ms）")
                        Log.d("SendaWake", "duplicate suppressed")
                        continue
                    }

                    // Without a personal config, or with verification off, every keyword hit is
                    // accepted. Otherwise the speaker check decides.
                    val accepted = when {
                        config == null -> true
                        !tuning.verifySpeaker -> true
                        // error() throws IllegalStateException outside the inner try, so the outer
                        // catch ends the worker with an error status.
                        speaker == null -> error("声音模型不可用")
                        else -> {
                            val extractor = speaker ?: error("声音模型不可用")
                            // Uses up to 2 s of the latest audio and needs at least 4800 samples
                            // (300 ms).
                            val size = minOf(available, SPEAKER_WINDOW)
                            if (size < 4_800) {
                                WakeDebug.event("unusable", "声纹音频不足 300 ms")
                                false
                            } else {
                                // With writeIndex 1000 and size 32000, start is (1000 - 32000 +
                                // 48000) % 48000 = 17000. The window then reads 17000..47999
                                // followed by 0..999.
                                val start = (writeIndex - size + samples.size) % samples.size
                                val window = FloatArray(size) { samples[(start + it) % samples.size] }
                                try {
                                    val speakerStarted = SystemClock.elapsedRealtimeNanos()
                                    val result = PersonalWake.embedding(extractor, window)
                                    // The best match across all enrolled embeddings is compared
                                    // with the threshold.
                                    val score = config.embeddings.maxOf { PersonalWake.similarity(it, result) }
                                    val speakerMs = (SystemClock.elapsedRealtimeNanos() - speakerStarted) / 1_000_000.0
                                    WakeDebug.update(
                                        "similarity" to score,
                                        "speakerAudioMs" to size / 16,
                                        "speakerMs" to speakerMs,
                                    )
                                    val isAccepted = score >= tuning.speakerThreshold
                                    val event = if (isAccepted) "speakerPass" else "speakerReject"
                                    val text = String.format(
                                        "声纹相似度 %.3f / 门槛 %.3f：%s",
                                        score,
                                        tuning.speakerThreshold,
                                        if (isAccepted) "通过" else "拒绝",
                                    )
                                    WakeDebug.event(event, text)
                                    Log.d("SendaWake", "speaker similarity=$score accepted=$isAccepted")
                                    isAccepted
                                } catch (e: IllegalStateException) {
                                    WakeDebug.event("unusable", "声纹无法提取：${e.message}")
                                    Log.d("SendaWake", "speaker sample unusable; continue listening")
                                    false
                                }
                            }
                        }
                    }
                    if (!accepted) {
                        if (alive.get()) {
                            onStatus("listening", "已听到唤醒词，个人声音未匹配，请重试或重新录入声音")
                        }
                        continue
                    }
                    // Stops an onWake from firing after stop() has cleared the flag during
                    // decoding.
                    if (!alive.get()) continue
                    lastWake = now
                    WakeDebug.event("accepted", "引擎通过：$detectedPhrase")
                    // Reports the end of the chunk in which the keyword was decoded.
                    onWake(detectedPhrase, chunk.end)
                }

                WakeDebug.update(
                    "queueMs" to frames.size * 100,
                    "processMs" to (SystemClock.elapsedRealtimeNanos() - processStarted) / 1_000_000.0,
                )
            }
        } catch (exception: Exception) {
            // Failures are reported only while the flag is still set, so errors raised during a
            // stop stay silent.
            if (alive.get()) WakeDebug.event("errors", exception.message ?: "模型运行失败")
            if (alive.get()) onStatus("error", "唤醒模型运行失败：${exception.message ?: "请检查模型"}")
        } catch (exception: LinkageError) {
            if (alive.get()) WakeDebug.event("errors", exception.message ?: "模型运行失败")
            if (alive.get()) onStatus("error", "唤醒库加载失败：${exception.message ?: "不支持当前设备"}")
        } finally {
            cleanup()
        }
    }

    private companion object {
        /**
         * 32000 samples is 2 s at 16 kHz.
         */
        const val SPEAKER_WINDOW = 32_000
    }
}
