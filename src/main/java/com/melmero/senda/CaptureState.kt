/*
 * Keeps one shared capture session: its status texts, a 5-second ring buffer of 16 kHz mono
 * samples, an optional enrollment recording and a wake-word counter. Every method is synchronized
 * on the object, so capture threads and UI callers see one consistent state. reset opens a
 * session, accept feeds audio into the ring, the enrollment list and RecordingStore, and takePcm
 * drains the ring. update with active false ends the session and clears audio. Status changes call
 * emit, which sends a snapshot map to listener; echo and wake updates are ignored while not
 * running.
 */
package com.melmero.senda

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object CaptureState {
    /**
     * 80,000 samples is 5 s at 16 kHz; this caps both the ring buffer and one enrollment.
     */
    private const val CAPACITY = 16_000 * 5
    private val samples = ShortArray(CAPACITY)
    /**
     * position is the next slot to write; count is how many valid samples sit just before it,
     * never above CAPACITY.
     */
    private var position = 0
    private var count = 0
    private var level = 0.0
    /**
     * Total samples accepted since reset, never capped; snapshot reports it as "samples", and
     * going inactive does not clear it.
     */
    private var frames = 0L
    private var running = false
    private var state = "stopped"
    private var detail = "未采集"
    private var echoState = "stopped"
    private var echoDetail = "未启用回声消除"
    private var wakeState = "stopped"
    private var wakeDetail = "未监听"
    private var wakePhrase = "你好声达"
    private var wakeCount = 0
    private var lastWakeAt = 0L
    private var deviceAddress = ""
    /**
     * Non-null only between startEnrollment and finish or cancel; isEnrolling and wakeDetected
     * test this.
     */
    private var enrollment: ArrayList<Short>? = null
    private var playback = false
    /**
     * emit invokes the listener while holding the object lock, so a listener that waits on another
     * thread calling into this object can block.
     */
    @Volatile
    var listener: ((Map<String, Any?>) -> Unit)? = null

    @Synchronized
    fun reset(address: String) {
        // The address "phone" means the phone microphone, for which echo cancellation starts as
        // stopped.
        val local = address == "phone"
        deviceAddress = address
        position = 0
        count = 0
        level = 0.0
        frames = 0
        running = true
        state = "starting"
        detail = if (local) "正在打开手机麦克风" else "正在连接耳机音频"
        echoState = if (local) "stopped" else "starting"
        echoDetail = if (local) "手机麦克风监听不使用回声消除" else "正在准备回声消除"
        wakeState = "starting"
        wakeDetail = if (local) "等待手机麦克风" else "等待耳机音频"
        wakeCount = 0
        lastWakeAt = 0L
        emit()
    }

    @Synchronized
    fun update(state: String, detail: String, active: Boolean) {
        this.state = state; this.detail = detail; running = active
        // Ending capture stops any recording, drops the enrollment and empties the ring, so later
        // takePcm calls return nothing until new audio arrives.
        if (!active) {
            echoState = "stopped"; echoDetail = "未启用回声消除"
            RecordingStore.stop()
            enrollment = null
            position = 0
            count = 0
            level = 0.0
            wakeState = "stopped"; wakeDetail = "未监听"
        }
        emit()
    }

    @Synchronized
    fun echoStatus(state: String, detail: String) {
        // Reports that come in after capture ended are dropped, so they cannot replace the stopped
        // texts.
        if (!running) return
        echoState = state; echoDetail = detail; emit()
    }

    @Synchronized
    fun setPlayback(value: Boolean) { playback = value }

    @Synchronized
    fun isPlaying(): Boolean = playback

    @Synchronized
    fun isEnrolling(): Boolean = enrollment != null

    @Synchronized
    fun wakeStatus(state: String, detail: String) {
        if (!running) return
        wakeState = state; wakeDetail = detail; emit()
    }

    @Synchronized
    fun setWakePhrase(value: String) {
        // Only a different phrase resets the counters, and nothing is emitted; listeners see the
        // phrase on the next emit.
        if (wakePhrase != value) { wakePhrase = value; wakeCount = 0; lastWakeAt = 0L }
    }

    @Synchronized
    fun wakeDetected(keyword: String) {
        // A hit counts only while running, listening, not enrolling and with an exact match to the
        // current phrase.
        if (!running || enrollment != null || wakeState != "listening" || keyword != wakePhrase) return
        wakeCount += 1
        lastWakeAt = System.currentTimeMillis()
        wakeDetail = "已识别“$keyword”"
        emit()
    }

    @Synchronized
    fun accept(data: ShortArray, length: Int) {
        var sum = 0.0
        for (i in 0 until length) {
            // Oldest samples are overwritten: writing at 79,999 wraps position to 0.
            samples[position] = data[i]
            position = (position + 1) % CAPACITY
            if (count < CAPACITY) count++
            val n = data[i] / 32768.0
            sum += n * n
        }
        enrollment?.let { all ->
            val remaining = CAPACITY - all.size
            repeat(minOf(length, remaining)) { all.add(data[it]) }
        }
        frames += length
        // An empty chunk gives level 0 instead of dividing by zero.
        level = if (length > 0) sqrt(sum / length) else 0.0
        RecordingStore.append(data, length)
    }

    @Synchronized
    fun startEnrollment() {
        // check throws IllegalStateException carrying the given message.
        check(running && state == "capturing") { "请先连接耳机，或开启手机麦克风唤醒" }
        check(!playback) { "请先结束播放，再录入个人声音" }
        check(enrollment == null) { "正在录入声音" }
        enrollment = ArrayList(CAPACITY)
    }

    @Synchronized
    fun finishEnrollment(): FloatArray {
        val all = enrollment ?: error("请先开始录音")
        // Cleared before the checks, so a failed finish also ends enrollment and it must be
        // started again.
        enrollment = null
        check(running && state == "capturing") { "音频采集已停止，请重新录入" }
        // Needs at least 16,000 samples, one second of audio.
        check(all.size >= 16_000) { "录音太短，请重试" }
        val result = FloatArray(all.size) { all[it] / 32768f }
        // At least one sample must exceed 0.015 of full scale, about 492 in 16-bit units.
        check(result.any { kotlin.math.abs(it) > 0.015f }) { "未检测到声音，请靠近麦克风重试" }
        return result
    }

    @Synchronized
    fun cancelEnrollment() { enrollment = null }

    @Synchronized
    fun startRecording(context: Context) {
        check(running && state == "capturing") { "请先开始耳机音频采集，等连接成功后再录音" }
        RecordingStore.start(context)
        emit()
    }

    @Synchronized
    fun stopRecording() {
        RecordingStore.stop()
        emit()
    }

    @Synchronized
    fun emit() { listener?.invoke(snapshot()) }

    /**
     * RecordingStore's map is added last, so on a shared key its value wins.
     */
    @Synchronized
    fun snapshot(): Map<String, Any?> = mapOf(
        "type" to "capture",
        "running" to running,
        "state" to state,
        "detail" to detail,
        "level" to level,
        "samples" to frames,
        "sampleRate" to 16_000,
        "channels" to 1,
        "format" to "pcm_s16le",
        "echoState" to echoState,
        "echoDetail" to echoDetail,
        "wakeState" to wakeState,
        "wakeDetail" to wakeDetail,
        "wakeCount" to wakeCount,
        "lastWakeAt" to lastWakeAt,
        "wakePhrase" to wakePhrase,
        "deviceAddress" to deviceAddress
    ) + RecordingStore.snapshot()

    @Synchronized
    fun takePcm(): ByteArray {
        // Two bytes per sample in little-endian order, matching the pcm_s16le format the snapshot
        // advertises.
        val output = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Walk the ring buffer from the oldest buffered sample.
        var index = (position - count + CAPACITY) % CAPACITY
        // Start index example: position 100 with count 50 gives (100 − 50 + 80,000) % 80,000 = 50.
        repeat(count) {
            output.putShort(samples[index])
            index = (index + 1) % CAPACITY
        }
        // Only count is zeroed; the next call returns samples accepted after this one.
        count = 0
        return output.array()
    }
}
