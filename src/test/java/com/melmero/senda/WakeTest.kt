package com.melmero.senda

import android.app.NotificationManager
import android.os.Looper
import dart.Dart
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        Mic.install()
        dart = Dart()
        dart.value("native", "setUser", mapOf("userId" to 42))
        dart.value("native", "setAssistantVoice", mapOf("enabled" to false, "speakReplies" to false))
        dart.value("native", "setPlayback", mapOf("playing" to false))
        dart.value("native", "setPhoneWake", mapOf("enabled" to true))
        Dart.await { status()["wakeState"] == "listening" }
    }

    @After
    fun tearDown() = Dart.stopServices()

    private fun status() = dart.value("native", "captureStatus") as Map<*, *>

    private fun debug() = dart.value("native", "wakeDebug") as Map<*, *>

    /** Speaks a burst in the voice [hz], then keeps quiet. */
    private fun say(hz: Int, seconds: Double = 0.6) {
        Mic.play(Mic.tone(hz, seconds), Mic.silence(0.6))
        // Returns only once Mic reports idle, so callers look for results after the whole burst
        // and its trailing silence were played.
        Dart.await { Mic.idle }
    }

    private fun enroll(phrase: String, hz: Int) {
        // Three takes, each opened by enrollStart; enrollFinish answers with the number of takes
        // so far: 1, then 2, then 3.
        for (take in 1..3) {
            dart.value("native", "enrollStart")
            say(hz, 0.8)
            assertEquals(take, dart.value("native", "enrollFinish", mapOf("phrase" to phrase)))
        }
        assertEquals(phrase, dart.value("native", "personalWake"))
        // The new phrase is polled for until debug, status and state all show it active and
        // listening.
        Dart.await { debug()["personal"] == true && status()["wakePhrase"] == phrase && status()["wakeState"] == "listening" }
    }

    @Test
    fun theDefaultPhraseWakesAndIsCounted() {
        say(440)
        Dart.await { status()["wakeCount"] == 1 }
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // With the assistant voice off, the wake is only acknowledged.
        assertEquals("已听到“你好声达”，点按打开声达", notifications.getNotification(7403).extras.getCharSequence("android.text").toString())
        assertEquals(listOf("你好声达", false, 1), listOf(debug()["phrase"], debug()["personal"], debug()["accepted"]))
        // clearWakeDebug resets the accepted count to null but keeps the phrase and personal flag.
        dart.value("native", "clearWakeDebug")
        assertEquals(listOf("你好声达", false, null), listOf(debug()["phrase"], debug()["personal"], debug()["accepted"]))
        assertEquals(dart.value("native", "wakeTuning"), debug()["active"])
        // With phone wake on, a new start listens again by itself.
        Dart.stopServices()
        Dart()
        Dart.await { status()["wakeState"] == "listening" }
    }

    @Test
    fun aChinesePhraseIsEnrolledAndChecksTheSpeaker() {
        enroll("小森你好", 300)
        // 1200 Hz is far from the 300 Hz takes, so it counts as one speakerReject and no wake;
        // wakeCount is still 1 after the matching burst below.
        say(1_200)
        Dart.await { debug()["speakerReject"] == 1 }
        say(300)
        Dart.await { debug()["speakerPass"] == 1 && status()["wakeCount"] == 1 }
        dart.value("native", "clearPersonalWake")
        assertNull(dart.value("native", "personalWake"))
        assertEquals("你好声达", status()["wakePhrase"])
    }

    @Test
    fun anEnglishPhraseIsEnrolledTheSameWay() {
        enroll("hey senda", 500)
        say(500)
        Dart.await { debug()["speakerPass"] == 1 && status()["wakeCount"] == 1 }
    }

    @Test
    fun badTakesAreRejected() {
        dart.value("native", "enrollStart")
        // enrollFinish right after enrollStart, with nothing played, fails as too short.
        assertEquals("录音太短，请重试", dart.call("native", "enrollFinish", mapOf("phrase" to "小森你好")).errorMessage)
        dart.value("native", "enrollStart")
        // Voiced, but in bursts too short to hold a phrase.
        repeat(8) { Mic.play(Mic.tone(300, 0.1), Mic.silence(0.1)) }
        Dart.await { Mic.idle }
        assertEquals("没有听清“小森你好”，请再说一次", dart.call("native", "enrollFinish", mapOf("phrase" to "小森你好")).errorMessage)
        dart.value("native", "enrollStart")
        // The take is long and voiced enough, so only the phrase ab1 is refused, with WakePhrase's
        // help text.
        say(300, 1.2)
        assertEquals(WakePhrase.INPUT_HELP, dart.call("native", "enrollFinish", mapOf("phrase" to "ab1")).errorMessage)
        // A refused phrase ends the take too, so a new one can start.
        dart.value("native", "enrollStart")
        dart.value("native", "setPlayback", mapOf("playing" to true))
        assertEquals("请先结束播放，再录入个人声音", dart.call("native", "enrollStart").errorMessage)
    }

    @Test
    fun aStartSoonAfterAStopKeepsListening() {
        val listening = LinkedBlockingQueue<Thread>()
        val hold = AtomicBoolean(true)
        val wakes = LinkedBlockingQueue<String>()
        // The state callback records which thread reached listening and then spins there while
        // hold is true.
        val engine = WakeWordEngine(RuntimeEnvironment.getApplication(), { state, _ ->
            if (state == "listening") listening.add(Thread.currentThread())
            // The first thread is still in its model load when the engine stops and starts again.
            while (state == "listening" && hold.get()) Thread.onSpinWait()
        }) { keyword, _ -> wakes.add(keyword) }
        engine.start()
        // Waits up to 10 s for the first listening thread; the stop and start below happen while
        // it is still held.
        val first = listening.poll(10, TimeUnit.SECONDS)!!
        engine.stop()
        engine.start()
        hold.set(false)
        // Lets the held thread finish; the new start must still report listening on its own.
        first.join(10_000)
        assertNotNull(listening.poll(10, TimeUnit.SECONDS))
        val voice = Mic.tone(440, 0.6) + Mic.silence(0.6)
        // Audio is fed straight to accept rather than through Mic; the default phrase must come
        // back as the keyword.
        engine.accept(voice, voice.size, voice.size.toLong())
        assertEquals("你好声达", wakes.poll(10, TimeUnit.SECONDS))
        engine.stop()
    }

    @Test
    fun tuningIsSavedValidatedAndApplied() {
        val tuning = WakeTuning(threshold = 0.3f, score = 1.5f, speakerThreshold = 0.5, trailingBlanks = 3, activePaths = 4, cooldownMs = 800, verifySpeaker = false).toMap()
        dart.value("native", "saveWakeTuning", tuning)
        assertEquals(tuning, dart.value("native", "wakeTuning"))
        // A threshold of 1.5 is outside 0.01 to 0.99, so the save fails and the stored tuning
        // stays as before.
        assertEquals("关键词阈值须为 0.01–0.99", dart.call("native", "saveWakeTuning", tuning + ("threshold" to 1.5)).errorMessage)
        assertEquals(tuning, dart.value("native", "wakeTuning"))
        // The saved tuning reaches the running engine later, so it is polled for in wakeDebug's
        // active map.
        Dart.await { debug()["active"] == tuning }
    }
}
