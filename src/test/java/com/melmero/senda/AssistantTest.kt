/*
 * Drives the voice assistant through the background service. Mic supplies the captured audio,
 * pass-through codecs keep it as PCM, and a fake messaging server records what the app sends. Each
 * test turns capture on and reaches the wake state, either by playing a tone or by calling
 * PhoneWake. It then plays a command and judges the result by the status notification's text, the
 * server's requests and the TTS output.
 */
package com.melmero.senda

import android.app.NotificationManager
import android.media.MediaFormat
import android.speech.tts.TextToSpeech
import dart.Dart
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import server.SendaServer

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SendaServer()
    private val me = server.user("我")
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        // Must come before Dart starts, so every AudioRecord the app opens reads from Mic.
        Mic.install()
        // The host's codecs: raw PCM passes through the encoder and the decoder.
        val passThrough = ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        dart = Dart()
        // Pauses the activity before the service starts, so the app runs without a resumed
        // activity.
        dart.controller.pause()
        dart.value("native", "startBackground", mapOf("url" to server.url, "token" to me.token, "userId" to me.id))
        Dart.await { server.online(me) }
    }

    @After
    fun tearDown() {
        // Waits up to 15 s for a running command to finish before services are stopped.
        Dart.await(15_000) { !VoiceCommand.active }
        Dart.stopServices()
        server.stop()
    }

    /**
     * Title and text of notification 7403 joined by a full-width colon, or null when that
     * notification is absent.
     */
    private fun status() = notifications.getNotification(7403)?.extras?.let { "${it.getString("android.title")}：${it.getCharSequence("android.text")}" }

    private fun capture(speakReplies: Boolean = true) {
        dart.value("native", "setAssistantVoice", mapOf("enabled" to true, "speakReplies" to speakReplies))
        dart.value("native", "setPhoneWake", mapOf("enabled" to true))
        // Ready once the wake detector is listening and samples have been captured, so played
        // sound is heard.
        Dart.await { (dart.value("native", "captureStatus") as Map<*, *>).let { it["wakeState"] == "listening" && it["samples"] != 0L } }
    }

    /** A command: speech in bursts too short to be taken for a wake, then a pause. */
    private fun command() = Mic.play(*Array(4) { Mic.tone(300, 0.2) + Mic.silence(0.1) }, Mic.silence(1.2))

    /** A wake reached with `at` such that the command starts at the capture's current sample. */
    private fun wakeNow() = PhoneWake.onWake(app, "你好声达", true, (dart.value("native", "captureStatus") as Map<*, *>)["samples"] as Long + 40_000)

    @Test
    fun aSpokenCommandGoesToTheAssistantAndTheReplyIsSpoken() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        // The host's TTS engine reports ready once it is made.
        thread { repeat(500) { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS); return@thread }; Thread.sleep(20) } }
        capture()
        // One continuous 0.6 s tone, longer than the 0.2 s bursts in a command, triggers the wake.
        Mic.play(Mic.tone(440, 0.6), Mic.silence(0.3))
        Dart.await { status() == "声达已唤醒：请说出你的指令…" }
        command()
        // Allows 15 s for transcription, sending and the reply.
        Dart.await(15_000) { status()?.startsWith("声达助手：好的，已收到：语音") == true }
        val sent = server.requests.single { it.startsWith("POST /v1/messages") }
        // The message goes to the assistant user, and its body starts with the transcript.
        assertTrue(sent, sent.contains("\"recipient_id\":${server.assistant.id}") && sent.contains("\"body\":\"语音"))
        val reply = status()!!.removePrefix("声达助手：")
        // The spoken text must equal the reply shown in the notification.
        Dart.await { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == reply }
        // The command's audio is stored under message id 1 and can be read back.
        val audio = (dart.value("native", "commandAudio", mapOf("userId" to me.id)) as List<*>).single() as Map<*, *>
        assertEquals(1L, audio["id"])
        assertTrue((dart.value("native", "readCommandAudio", mapOf("userId" to me.id, "messageId" to 1L)) as ByteArray).isNotEmpty())
    }

    @Test
    fun withoutSpokenRepliesNoReplyIsAwaited() {
        capture(speakReplies = false)
        wakeNow()
        command()
        Dart.await { status()?.startsWith("已发给声达助手：语音") == true }
        // After 2 s, no request has fetched a reply.
        Thread.sleep(2_000)
        assertFalse(server.requests.any { it.startsWith("GET /v1/messages") })
    }

    @Test
    fun aSilentCommandIsNotSentAndAWakeDuringItIsIgnored() {
        capture()
        wakeNow()
        Dart.await { status() == "声达已唤醒：请说出你的指令…" }
        // Clearing the notifications lets the next check see whether the second wake posts
        // anything.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        wakeNow()
        // A wake while a command is awaited posts nothing.
        assertNull(status())
        // Mic delivers only silence, so the command times out within 15 s and no message is sent.
        Dart.await(15_000) { status() == "声达助手：没有听清指令，请再说一次" }
        assertFalse(server.requests.any { it.startsWith("POST /v1/messages") })
    }

    @Test
    fun anExpiredSessionIsReported() {
        capture()
        // The server now refuses the token the app holds.
        me.token = "expired"
        wakeNow()
        command()
        Dart.await { status() == "声达助手未能处理：登录已过期，请打开声达重新登录" }
    }

    @Test
    fun dictationAndVoiceFilesBecomeText() {
        dart.value("native", "dictationStart")
        Mic.play(Mic.tone(300, 1.0))
        // Stops only after the whole tone has been read.
        Dart.await { Mic.idle }
        assertEquals("语音 1.0 秒", dart.value("native", "dictationStop"))
        dart.value("native", "dictationStart")
        // Cancel returns nothing, and a later stop reports that no dictation is running.
        assertNull(dart.value("native", "dictationCancel"))
        assertEquals("没有正在进行的听写", dart.call("native", "dictationStop").errorMessage)
        // The file's content does not matter; ShadowMediaExtractor supplies the track for its
        // path.
        val file = File(app.filesDir, "voice.m4a").apply { writeBytes(ByteArray(1)) }
        // 1.5 s at 16 kHz is 24000 samples, or 48000 bytes, in native byte order.
        val pcm = java.nio.ByteBuffer.allocate(48_000).order(java.nio.ByteOrder.nativeOrder()).apply { Mic.tone(300, 1.5).forEach(::putShort) }.array()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1), pcm)
        assertEquals("语音 1.5 秒", dart.value("native", "transcribeFile", mapOf("path" to file.path)))
    }
}
