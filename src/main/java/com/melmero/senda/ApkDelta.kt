/*
 * Rebuilds a full file from a base file and a gzip-compressed patch of copy and insert
 * instructions. It streams through one 64 KB buffer and reports bytes written before each
 * instruction and each chunk. The output must reach exactly size bytes, and an end marker with no
 * trailing data must close the patch, or check throws.
 */
package com.melmero.senda

import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.GZIPInputStream

object ApkDelta {
    fun apply(base: File, patch: File, output: File, size: Long, progress: (Long) -> Unit) {
        DataInputStream(GZIPInputStream(patch.inputStream().buffered())).use { input ->
            val magic = ByteArray(8); input.readFully(magic)
            check(magic.contentEquals("SDAP0001".toByteArray(Charsets.US_ASCII))) { "差分格式无效" }
            RandomAccessFile(base, "r").use { source ->
                output.outputStream().buffered().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    var operations = 0
                    while (true) {
                        progress(written)
                        val operation = input.readUnsignedByte()
                        // Opcode 0 ends the patch, 1 copies length bytes from offset in the base,
                        // and 2 inserts the next length bytes of the patch itself.
                        if (operation == 0) {
                            check(written == size && input.read() == -1) { "差分安装包不完整" }
                            return@use
                        }
                        check(++operations <= 100_000 && operation in 1..2) { "差分指令无效" }
                        val offset = if (operation == 1) input.readLong() else 0L
                        val length = input.readLong()
                        // Keeps output within size: with size 100 and 60 written, a length of 50
                        // fails because only 40 bytes remain.
                        check(length > 0 && length <= size - written) { "差分安装包大小无效" }
                        if (operation == 1) {
                            // The length is compared against the base length minus offset instead
                            // of adding offset and length, so huge values cannot overflow a Long.
                            check(offset >= 0 && offset <= source.length() && length <= source.length() - offset) { "差分基础文件无效" }
                            source.seek(offset)
                        }
                        var remaining = length
                        while (remaining > 0) {
                            progress(written)
                            val read = minOf(buffer.size.toLong(), remaining).toInt()
                            if (operation == 1) source.readFully(buffer, 0, read) else input.readFully(buffer, 0, read)
                            out.write(buffer, 0, read)
                            remaining -= read
                            written += read
                        }
                    }
                }
            }
        }
    }
}
