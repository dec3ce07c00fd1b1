// The start example: the Dart side (a stand-in for the Flutter app) launches MainActivity under
// Robolectric and calls its channels against the Senda server stand-in, printing what came back:
// the app's update info, a message notification from the background service, and one voice
// assistant round trip (wake, spoken command, the assistant's reply). Run it with the README's
// start command.
package dart

import android.app.NotificationManager
import com.melmero.senda.Mic
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.SendaServer

@RunWith(RobolectricTestRunner::class)
class DartStart {
    @Test
    fun start() {
        val server = SendaServer()
        val me = server.user("我")
        val friend = server.user("小林").also { server.befriend(me, it) }
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        fun shown(title: String) = notifications.allNotifications.firstOrNull { it.extras.getString("android.title") == title }
            ?.let { "notification: $title — ${it.extras.getCharSequence("android.text")}" }
        try {
            Mic.install()
            val dart = Dart()
            println("app_update/info -> " + dart.value("app_update", "info"))
            dart.controller.pause()
            dart.value("native", "startBackground", mapOf("url" to server.url, "token" to me.token, "userId" to me.id))
            Dart.await { server.online(me) }
            println("native/backgroundRunning -> " + dart.value("native", "backgroundRunning"))
            server.send(friend, me, "晚上一起吃饭吗？")
            Dart.await { shown(friend.name) != null }
            println(shown(friend.name))
            dart.value("native", "setAssistantVoice", mapOf("enabled" to true, "speakReplies" to true))
            dart.value("native", "setPhoneWake", mapOf("enabled" to true))
            Dart.await { (dart.value("native", "captureStatus") as Map<*, *>)["wakeState"] == "listening" }
            // The user says the wake phrase, pauses, then gives a command in short bursts.
            Mic.play(Mic.tone(440, 0.6), Mic.silence(0.3), *Array(4) { Mic.tone(300, 0.2) + Mic.silence(0.1) }, Mic.silence(1.2))
            Dart.await(20_000) { shown("声达助手") != null }
            println("sent to the assistant: " + server.requests.single { it.startsWith("POST /v1/messages") })
            println(shown("声达助手"))
        } finally {
            Dart.stopServices()
            server.stop()
        }
    }
}
