/*
 * Stores spoken command audio as AAC in MP4 files under the app's command-audio folder, named
 * user-messageId-seconds.m4a, and lists or reads them per user. save trims the PCM to 30 s,
 * encodes it to a .tmp file, renames it and then prunes the folder to the newest recordings.
 * encode runs a MediaCodec encoder whose output goes to a MediaMuxer inside a loop with a
 * 10-second deadline. Errors during save are logged, not thrown; list and read return empty or
 * null when nothing matches.
 */
package com.melmero.senda

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.nio.ByteOrder

object CommandAudio {
    private const val RATE = 16_000
    private const val MAX_SECONDS = 30
    /**
     * The limit counts every .m4a in the folder, whatever the user.
     */
    private const val KEEP = 30

    private fun dir(context: Context) = File(context.filesDir, "command-audio").apply { mkdirs() }

    fun save(context: Context, user: Long, messageId: Long, pcm: ShortArray) {
        // Under 1,600 samples, a tenth of a second, nothing is saved.
        if (pcm.size < RATE / 10) return
        try {
            val limited = if (pcm.size > RATE * MAX_SECONDS) pcm.copyOf(RATE * MAX_SECONDS) else pcm
            // Rounds up to whole seconds: 24,001 samples gives (24,001 + 15,999) / 16,000 = 2,
            // then clamped to 1–30.
            val seconds = ((limited.size + RATE - 1) / RATE).coerceIn(1, MAX_SECONDS)
            val folder = dir(context)
            // Encoding into a .tmp name keeps half-written files out of list and read, which match
            // only .m4a.
            val temp = File(folder, "$user-$messageId.tmp")
            encode(limited, temp)
            val saved = File(folder, "$user-$messageId-$seconds.m4a")
            // If the rename fails the temp file is removed and no recording is kept.
            if (!temp.renameTo(saved)) temp.delete()
            // Keep only the newest recordings.
            folder.listFiles { file -> file.name.endsWith(".m4a") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(KEEP)
                ?.forEach { it.delete() }
        } catch (e: Exception) {
            Log.w("SendaVoice", "Command audio not saved: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // Files are named <user>-<messageId>-<seconds>.m4a
    fun list(context: Context, user: Long): List<Map<String, Any>> = dir(context).listFiles()
        ?.mapNotNull { file ->
            if (!file.name.endsWith(".m4a")) return@mapNotNull null
            // "7-42-3.m4a" splits into 7, 42 and 3; a name with more hyphens fails the size check.
            val parts = file.name.removeSuffix(".m4a").split('-')
            if (parts.size != 3 || parts[0] != user.toString()) return@mapNotNull null
            val id = parts[1].toLongOrNull() ?: return@mapNotNull null
            // An unreadable seconds field falls back to 1.
            mapOf("id" to id, "seconds" to (parts[2].toIntOrNull() ?: 1))
        }.orEmpty()

    /**
     * The trailing hyphen in the prefix keeps id 4 from matching a file for id 42; a failed
     * listing or no match gives null.
     */
    fun read(context: Context, user: Long, messageId: Long): ByteArray? =
        dir(context).listFiles { file -> file.name.startsWith("$user-$messageId-") && file.name.endsWith(".m4a") }
            ?.firstOrNull()?.readBytes()

    private fun encode(pcm: ShortArray, target: File) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
            // 16 KiB of input holds at most 8,192 samples per buffer.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The muxer cannot start until the codec reports its output format, so samples are written
        // only once muxing is true.
        var track = -1
        var muxing = false
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            var offset = 0
            var inputEnded = false
            val info = MediaCodec.BufferInfo()
            // After 10 s without end of stream, error throws and save logs it.
            val deadline = SystemClock.elapsedRealtime() + 10_000
            while (SystemClock.elapsedRealtime() < deadline) {
                if (!inputEnded) {
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val buffer = codec.getInputBuffer(inputIndex)!!
                        buffer.clear()
                        // Each buffer takes whatever fits, half its byte space in samples, or the
                        // samples left.
                        val canWrite = minOf(buffer.remaining() / 2, pcm.size - offset)
                        if (canWrite <= 0) {
                            // Timestamps are in microseconds: offset 16,000 gives 1,000,000.
                            codec.queueInputBuffer(inputIndex, 0, 0, offset * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            // Writing through a ShortBuffer view does not move the ByteBuffer's
                            // position, so the byte length is passed to queueInputBuffer
                            // explicitly.
                            buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, offset, canWrite)
                            codec.queueInputBuffer(inputIndex, 0, canWrite * 2, offset * 1_000_000L / RATE, 0)
                            offset += canWrite
                        }
                    }
                }
                val outputIndex = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        track = muxer.addTrack(codec.outputFormat); muxer.start(); muxing = true
                    }
                    outputIndex >= 0 -> {
                        val buffer = codec.getOutputBuffer(outputIndex)!!
                        // Codec config data is not written as a sample; the muxer gets it from the
                        // format passed to addTrack.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0 && muxing) {
                            buffer.position(info.offset); buffer.limit(info.offset + info.size)
                            muxer.writeSampleData(track, buffer, info)
                        }
                        codec.releaseOutputBuffer(outputIndex, false)
                        // Returning here still runs the finally block that stops and releases
                        // codec and muxer.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
            error("语音编码超时")
        } finally {
            // Cleanup ignores stop errors, and the muxer is stopped only if it was started.
            try { codec.stop() } catch (e: Exception) {}
            codec.release()
            if (muxing) try { muxer.stop() } catch (e: Exception) {}
            muxer.release()
        }
    }
}
