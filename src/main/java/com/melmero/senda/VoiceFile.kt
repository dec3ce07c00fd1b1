/*
 * Decodes the first audio track of a file into mono float samples at 16000 Hz, for at most 60
 * seconds of audio and within 15 seconds of wall time. MediaExtractor feeds compressed samples
 * into a MediaCodec decoder in one loop. The same loop drains decoded PCM, averages the channels
 * and appends the result to a growing array. The array is then resampled by linear interpolation.
 * Both native objects are released in the finally block, whether decoding succeeds or throws.
 */
package com.melmero.senda

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.nio.Buffer
import java.nio.ByteOrder

object VoiceFile {
    private const val RATE = 16000
    private const val MAX_SECONDS = 60

    fun decode(file: File): FloatArray {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            // Picks the first track whose MIME type starts with "audio/". If no track does, it
            // throws IllegalArgumentException before any codec is created.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("语音内容无效")
            extractor.selectTrack(track)
            val inputFormat = extractor.getTrackFormat(track)
            codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(inputFormat, null, null, 0)
            codec.start()
            var rate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var floatPcm = false
            // Starts with room for four seconds of frames at the container's rate. The array grows
            // on demand further down.
            var output = FloatArray(rate * 4)
            var count = 0
            // This cap is fixed from the container's rate and is not recomputed after an output
            // format change. For example, at 44100 Hz it is 2,646,000 frames.
            val maxCount = rate * MAX_SECONDS
            var inputDone = false
            var outputDone = false
            val info = MediaCodec.BufferInfo()
            // The 15000 ms deadline is checked at the top of every iteration, so a decoder that
            // never signals end of stream still ends in an exception.
            val deadline = SystemClock.elapsedRealtime() + 15000
            while (!outputDone && count < maxCount) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw IllegalStateException("语音解码超时")
                }
                if (!inputDone) {
                    // The 10000 µs timeouts here and on the output side keep the loop alternating
                    // between feeding and draining instead of blocking on either one.
                    val inputIndex = codec.dequeueInputBuffer(10000)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)!!
                        val size = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged END_OF_STREAM is queued so the decoder eventually emits its own
                        // end-of-stream output.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(info, 10000)
                // The decoder's real output format replaces the container's values. Without
                // KEY_PCM_ENCODING the data is read as 16-bit PCM.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val format = codec.outputFormat
                    rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    floatPcm = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (outputIndex >= 0) {
                    // Reading is restricted to info.offset through info.offset + info.size, in
                    // native byte order.
                    val outputBuffer = codec.getOutputBuffer(outputIndex)!!.order(ByteOrder.nativeOrder())
                    (outputBuffer as Buffer).position(info.offset)
                    (outputBuffer as Buffer).limit(info.offset + info.size)
                    val bytesPerSample = if (floatPcm) 4 else 2
                    // Counts whole frames; for example, 4096 bytes of 16-bit stereo give 4096 / (2
                    // × 2) = 1024 frames.
                    val frameCount = info.size / (bytesPerSample * channels)
                    if (count + frameCount > output.size) {
                        // Doubles the capacity, or grows to the exact need if that is larger, then
                        // copies only the filled part.
                        val next = FloatArray(maxOf(output.size * 2, count + frameCount))
                        System.arraycopy(output, 0, next, 0, count)
                        output = next
                    }
                    // 支持 PCM 16 和 PCM Float，并对声道取平均值合成单声道。
                    repeat(frameCount) {
                        var sum = 0f
                        repeat(channels) {
                            val value = if (floatPcm) {
                                outputBuffer.getFloat()
                            } else {
                                // Dividing a short by 32768 maps it into [-1, 1).
                                outputBuffer.getShort() / 32768f
                            }
                            sum += value
                        }
                        output[count++] = sum / channels
                    }
                    // The buffer goes back to the codec only after it has been fully read.
                    codec.releaseOutputBuffer(outputIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                    }
                }
            }

            // Trims to the frames actually written, capped at maxCount because one buffer can
            // overshoot it. Resampling uses the last reported rate.
            return resample(output.copyOf(minOf(count, maxCount)), rate)
        } finally {
            codec?.apply {
                try {
                    // stop() can throw if the codec never started, so the exception is swallowed
                    // to make sure release() still runs.
                    stop()
                } catch (_: Exception) {
                }
                release()
            }
            extractor.release()
        }
    }

    internal fun resample(samples: FloatArray, rate: Int): FloatArray {
        // 线性插值重采样到 RATE。
        if (rate == RATE || samples.isEmpty()) return samples
        // The multiplication is done in Long to avoid Int overflow. For example, 22050 samples at
        // 22050 Hz become 16000.
        val output = FloatArray((samples.size.toLong() * RATE / rate).toInt())
        val step = rate.toDouble() / RATE
        for (index in output.indices) {
            // At 22050 Hz the step is 1.378125, so index 1 reads position 1.378125: left 1, ratio
            // 0.378125.
            val position = index * step
            val left = position.toInt()
            // At the final sample there is no right neighbor, so the sample itself is used.
            val right = if (left + 1 < samples.size) samples[left + 1] else samples[left]
            val ratio = position - left
            output[index] = (samples[left] + (right - samples[left]) * ratio).toFloat()
        }
        return output
    }
}
