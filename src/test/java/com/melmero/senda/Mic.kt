/*
 * Replaces the microphone in Robolectric tests with one shared queue of 16 kHz samples. play
 * appends samples, and each AudioRecord reads from the queue at about real-time speed, getting
 * zeros once it is empty. tone and silence build the sample arrays. install must run before the
 * app opens an AudioRecord, and headset adds a Bluetooth input the app can find by address.
 */
package com.melmero.senda

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord

/** The host's microphone for tests: every AudioRecord reads what was played, in real time, then silence. */
object Mic {
    /**
     * Shared by play and all readers; every access holds its lock.
     */
    private val pending = ArrayDeque<Short>()

    fun install() {
        // Drops samples left over from an earlier test.
        synchronized(pending) { pending.clear() }
        // One source per AudioRecord, keyed by identity.
        val sources = IdentityHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) {
                sources.getOrPut(record) {
                    object : ShadowAudioRecord.AudioRecordSource {
                        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                            // 16 samples per millisecond at 16 kHz, so a read of 1600 samples
                            // sleeps 100 ms.
                            Thread.sleep(size / 16L)
                            // Samples are taken in order, with zeros once the queue is empty, and
                            // the read always reports the full size.
                            synchronized(pending) { for (i in 0 until size) data[offset + i] = pending.removeFirstOrNull() ?: 0 }
                            return size
                        }
                    }
                }
            }
        }
    }

    fun play(vararg parts: ShortArray) = synchronized(pending) { parts.forEach { part -> pending.addAll(part.toList()) } }

    /**
     * True once every played sample has been read.
     */
    val idle get() = synchronized(pending) { pending.isEmpty() }

    fun tone(hz: Int, seconds: Double, amplitude: Double = 0.3) =
        ShortArray((16_000 * seconds).toInt()) { (sin(2 * PI * hz * it / 16_000) * amplitude * 32767).toInt().toShort() }

    fun silence(seconds: Double) = ShortArray((16_000 * seconds).toInt())

    /** A connected Bluetooth headset whose SCO input has [address]; the port fields are the host's part. */
    fun headset(address: String) {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        // The address, role and handle live on the device's port object and are set by reflection.
        val port = AudioDeviceInfo::class.java.getDeclaredField("mPort").apply { isAccessible = true }.get(device)
        fun set(owner: String, name: String, value: Any) =
            Class.forName(owner).getDeclaredField(name).apply { isAccessible = true }.set(port, value)
        set("android.media.AudioDevicePort", "mAddress", address)
        set("android.media.AudioPort", "mRole", 1)
        set("android.media.AudioPort", "mHandle", Class.forName("android.media.AudioHandle")
            .getDeclaredConstructor(Int::class.java).apply { isAccessible = true }.newInstance(7))
        // This device becomes the audio manager's only input device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)).setInputDevices(listOf(device))
    }
}
