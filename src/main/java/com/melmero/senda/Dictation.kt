/*
 * Records up to 30 s of 16 kHz mono 16-bit microphone audio into a fixed array on a background
 * thread started by the constructor. The constructor throws if the rate is unsupported or the
 * recorder cannot start. stop ends recording and returns the samples scaled to floats; cancel ends
 * it without a result.
 */
package com.melmero.senda

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

class Dictation {
    /**
     * 480,000 samples, 30 s at 16 kHz.
     */
    private val limit = 16_000 * 30
    private val samples = ShortArray(limit)
    @Volatile private var count = 0
    @Volatile private var running = true
    private val recorder: AudioRecord
    private val thread: Thread

    init {
        val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0) error("设备不支持 16 kHz 录音")
        recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum * 2, 6400)
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release(); error("麦克风初始化失败")
        }
        recorder.startRecording()
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release(); error("无法开始录音")
        }
        thread = Thread({
            val buffer = ShortArray(1600)
            // The loop ends on stop, a full array or a read error; each read is capped at the
            // space left, so it never overflows.
            while (running && count < limit) {
                val read = recorder.read(buffer, 0, minOf(buffer.size, limit - count))
                if (read < 0) break
                System.arraycopy(buffer, 0, samples, count, read)
                count += read
            }
        }, "senda-dictation").also { it.start() }
    }

    private fun finish() {
        running = false
        try { recorder.stop() } catch (e: Exception) {}
        // Waits up to 2 s for the reader before releasing the recorder.
        thread.join(2_000)
        recorder.release()
    }

    fun stop(): FloatArray {
        finish()
        return FloatArray(count) { samples[it] / 32768f }
    }

    fun cancel() = finish()
}
