/*
 * Checks microphone capture controlled through Dart: phone and headset capture, the status map,
 * draining of PCM, automatic choice of a headset address with delays between retries, and WAV
 * recordings. Mic supplies the audio and the headsets. The capture helper starts capture on an
 * address and waits for the given state.
 */
package com.melmero.senda

import android.os.Looper
import dart.Dart
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        Mic.install()
        dart = Dart()
    }

    @After
    fun tearDown() = Dart.stopServices()

    private fun status() = dart.value("native", "captureStatus") as Map<*, *>

    private fun capture(address: String, state: String = "capturing"): Map<*, *> {
        dart.value("native", "startCapture", mapOf("address" to address))
        Dart.await { status()["state"] == state }
        return status()
    }

    @Test
    fun phoneCaptureReportsItsLevelUntilStopped() {
        capture("phone")
        Mic.play(Mic.tone(440, 1.0))
        // The tone peaks at 0.3 of full scale, so the reported level must rise above 0.1.
        Dart.await { (status()["level"] as Double) > 0.1 }
        // The capture channel also sent the capturing state as an event.
        assertTrue(dart.received("capture").any { (it as Map<*, *>)["state"] == "capturing" })
        dart.value("native", "stopCapture")
        Dart.await { status()["state"] == "stopped" }
        assertEquals(false, status()["running"])
    }

    @Test
    fun headsetCaptureReportsTheEchoCanceller() {
        Mic.headset("AA:BB:CC:DD:EE:FF")
        val status = capture("AA:BB:CC:DD:EE:FF")
        assertEquals("unavailable", status["echoState"])
        assertEquals("AA:BB:CC:DD:EE:FF", status["deviceAddress"])
    }

    @Test
    fun aMissingHeadsetIsAnError() {
        // No headset has this address, so capture ends in error with this detail.
        assertEquals("未找到该耳机的麦克风，请确认耳机已连接", capture("11:22:33:44:55:66", "error")["detail"])
    }

    @Test
    fun takePcmReturnsTheNewestSamplesAndDrains() {
        capture("phone")
        // 1600 samples (0.1 s) with values from 100 to 11293, a pattern that can be found in the
        // returned bytes.
        val pattern = ShortArray(1_600) { (it * 7 + 100).toShort() }
        Mic.play(pattern)
        Dart.await { Mic.idle }
        // Lets capture read past the pattern before draining.
        Thread.sleep(300)
        val pcm = dart.value("native", "takePcm") as ByteArray
        val next = dart.value("native", "takePcm") as ByteArray
        // The pattern as 3200 little-endian bytes.
        val bytes = ByteBuffer.allocate(3_200).order(ByteOrder.LITTLE_ENDIAN).apply { pattern.forEach(::putShort) }.array()
        // The pattern must appear at some offset in the first result.
        assertTrue((0..pcm.size - bytes.size).any { at -> bytes.indices.all { pcm[at + it] == bytes[it] } })
        assertTrue(next.size <= 3_200)  // at most the one read since
    }

    @Test
    fun autoCapturePicksAnEligibleAddressWithBackoff() {
        // Neither address is a connected headset, so every capture started on them ends in error.
        val addresses = mapOf("addresses" to listOf("A", "B"), "busy" to false)
        // Asks for an address, then waits until capture on it has failed.
        fun next() = dart.value("native", "autoCapture", addresses).also { address ->
            if (address != null) Dart.await { status()["state"] == "error" && status()["deviceAddress"] == address }
        }
        // While busy is true, no address is offered.
        assertNull(dart.value("native", "autoCapture", addresses + ("busy" to true)))
        // Once both addresses have failed, neither is offered.
        assertEquals(listOf("A", "B", null), listOf(next(), next(), next()))
        repeat(2) {
            // After 3 s of main-looper time, both are offered again; this happens twice.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(listOf("A", "B"), listOf(next(), next()))
        }
        // After the third round of failures, 3 s is no longer enough, so the wait has grown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(next())
        // After a manual start on B also fails, B is offered again 3 s later.
        capture("B", "error")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("B", next())
        // Once capture is stopped, no address is offered.
        dart.value("native", "stopCapture")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(next())
    }

    @Test
    fun aRecordingIsAWavFileListedAndOpenedById() {
        capture("phone")
        dart.value("native", "startRecording")
        Mic.play(Mic.tone(300, 1.0))
        Dart.await { Mic.idle }
        dart.value("native", "stopRecording")
        val samples = status()["recordedSamples"] as Long
        val item = (dart.value("native", "recordings") as List<*>).single() as Map<*, *>
        // durationMs is samples × 1000 / 16000; 16000 samples give 1000 ms.
        assertEquals(samples * 1000 / 16_000, item["durationMs"])
        val file = File(dart.value("native", "recordingPath", mapOf("id" to item["id"])) as String)
        val header = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // Header fields at bytes 22, 24, 34 and 40: one channel, 16000 Hz, 16 bits, and a data
        // size of two bytes per sample.
        assertEquals(listOf(1, 16_000, 16, samples.toInt() * 2), listOf(header.getShort(22).toInt(), header.getInt(24), header.getShort(34).toInt(), header.getInt(40)))
        RandomAccessFile(file, "rw").use { it.seek(40); it.writeInt(0) }
        // Listing the recordings writes the data size back from the file's length.
        dart.value("native", "recordings")
        assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(samples.toInt() * 2).array(), file.readBytes().copyOfRange(40, 44))
        // An id containing a path segment is refused.
        assertEquals("录音文件名无效", dart.call("native", "recordingPath", mapOf("id" to "../x.wav")).errorMessage)
    }
}
