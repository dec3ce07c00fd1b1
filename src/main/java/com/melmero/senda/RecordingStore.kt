/*
 * Records 16 kHz mono 16-bit PCM into WAV files under filesDir/recordings, one recording at a
 * time, with all state kept in this object's fields behind @Synchronized. start opens a file with
 * a zero-length header, append writes samples and rewrites the header at most once a second, and
 * stop finalizes the header and syncs. list returns the other recordings and repairs headers whose
 * declared size disagrees with the file length. file resolves a listed name to its file.
 */
package com.melmero.senda

import android.content.Context
import android.os.SystemClock

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object RecordingStore {
    private const val SAMPLE_RATE = 16_000
    /**
     * Keeps 36 + length within Int range, since writeHeader stores both size fields with toInt().
     */
    private const val MAX_PCM_BYTES = Int.MAX_VALUE - 44L

    /**
     * A non-null output means a recording is in progress, and target is its file.
     */
    private var output: RandomAccessFile? = null
    private var target: File? = null
    private var dataBytes = 0L
    private var startedAt = 0L
    private var lastHeaderUpdate = 0L
    /**
     * Holds the last save error; it is cleared on start and reported by snapshot.
     */
    private var message = ""

    @Synchronized
    fun start(context: Context) {
        check(output == null) { "录音已经开始" }
        val directory = File(context.filesDir, "recordings")
        check(directory.exists() || directory.mkdirs()) { "无法创建录音目录" }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // A UUID string begins with eight lowercase hex digits, so the name matches validName.
        val id = UUID.randomUUID().toString().take(8)
        val file = File(directory, "rec_${stamp}_$id.wav")
        val stream = RandomAccessFile(file, "rw")
        try {
            // The zero-length header leaves a valid WAV even if nothing is appended, and it leaves
            // the file pointer at 44 for the first append. On failure, the fields stay untouched
            // and output stays null.
            stream.setLength(0)
            writeHeader(stream, 0)
            output = stream
            target = file
            dataBytes = 0
            message = ""
            startedAt = SystemClock.elapsedRealtime()
            lastHeaderUpdate = startedAt
        } catch (error: Exception) {
            stream.close()
            file.delete()
            throw error
        }
    }

    @Synchronized
    fun append(data: ShortArray, length: Int) {
        val stream = output ?: return
        try {
            // Each sample takes 2 bytes, so length 1600 (0.1 s) adds 3200. This check throws
            // inside the try, so hitting the limit ends the recording with a message instead of
            // propagating.
            check(dataBytes + length.toLong() * 2 <= MAX_PCM_BYTES) { "录音已达到文件大小上限" }
            val bytes = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (index in 0 until length) bytes.putShort(data[index])
            stream.write(bytes.array())
            dataBytes += bytes.capacity()
            val now = SystemClock.elapsedRealtime()
            if (now - lastHeaderUpdate >= 1_000) {
                writeHeader(stream, dataBytes)
                // writeHeader moves the pointer to 44, so it must return to the end of the data or
                // the next append would overwrite samples.
                stream.seek(44 + dataBytes)
                lastHeaderUpdate = now
            }
        } catch (error: Exception) {
            message = "录音保存中断：${error.message ?: "存储错误"}"
            finishInternal()
        }
    }

    @Synchronized
    fun stop(): String? = finishInternal()

    /**
     * Returns null when idle. Otherwise it returns the file name even if finalizing failed, with
     * the failure kept in message. Clearing output makes later append calls no-ops.
     */
    private fun finishInternal(): String? {
        val stream = output ?: return null
        val file = target
        try {
            writeHeader(stream, dataBytes)
            stream.fd.sync()
        } catch (error: Exception) {
            message = "录音保存失败：${error.message ?: "存储错误"}"
        } finally {
            try { stream.close() } catch (_: Exception) {}
            output = null
            target = null
        }
        return file?.name
    }

    @Synchronized
    fun snapshot(): Map<String, Any> = mapOf(
        "recording" to (output != null),
        "recordedSamples" to dataBytes / 2,
        "recordingElapsedMs" to if (output != null) SystemClock.elapsedRealtime() - startedAt else 0L,
        "recordingError" to message,
    )

    @Synchronized
    fun list(context: Context): List<Map<String, Any>> {
        val directory = File(context.filesDir, "recordings")
        return (directory.listFiles() ?: emptyArray())
            .filter { it.isFile && validName(it.name) && it != target }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                val payload = (file.length() - 44).coerceAtLeast(0)
                // Repair the header of recordings that were not finished cleanly.
                if (file.length() >= 44 && payload <= MAX_PCM_BYTES) try {
                    RandomAccessFile(file, "rw").use { stream ->
                        stream.seek(40)
                        // The data-size field at bytes 40–43 is little-endian, so it is
                        // byte-swapped for readInt and masked to read it as unsigned.
                        val declared = Integer.reverseBytes(stream.readInt()).toLong() and 0xffff_ffffL
                        // An odd trailing byte is dropped: a 32,045-byte file has payload 32,001
                        // and aligned size 32,000.
                        val aligned = payload - payload % 2
                        if (declared != aligned) writeHeader(stream, aligned)
                    }
                } catch (_: Exception) {}
                mapOf(
                    "id" to file.name,
                    "createdAt" to file.lastModified(),
                    "durationMs" to payload / 2 * 1_000 / SAMPLE_RATE,
                    "bytes" to file.length(),
                )
            }
    }

    fun file(context: Context, name: String): File {
        require(validName(name)) { "录音文件名无效" }
        // Canonical paths resolve links and relative segments, so the parent check confirms the
        // file sits directly in the recordings directory.
        val directory = File(context.filesDir, "recordings").canonicalFile
        val file = File(directory, name).canonicalFile
        require(file.parentFile == directory && file.isFile) { "录音文件不存在" }
        return file
    }

    private fun validName(value: String) = Regex("^rec_[0-9]{8}_[0-9]{6}_[a-f0-9]{8}\\.wav$").matches(value)

    /**
     * Writes a 44-byte PCM header: RIFF size 36 + data, a 16-byte fmt chunk, format 1, 1 channel,
     * 16000 Hz, 32000 bytes/s, block align 2, 16 bits, then the data size. It leaves the pointer
     * at 44.
     */
    private fun writeHeader(file: RandomAccessFile, length: Long) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt((36 + length).toInt())
        header.put("WAVEfmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        header.putInt(SAMPLE_RATE)
        header.putInt(SAMPLE_RATE * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(length.toInt())
        file.seek(0)
        file.write(header.array())
    }
}
