// The start example: the Dart side (a stand-in for the Flutter app) launches MainActivity under
// Robolectric and calls its channels against the Senda server stand-in, printing what came back.
// Run it with the README's start command.
package dart

import android.app.NotificationManager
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
        try {
            val dart = Dart()
            println("app_update/info -> " + dart.value("app_update", "info"))
            dart.controller.pause()
            dart.value("native", "startBackground", mapOf("url" to server.url, "token" to me.token, "userId" to me.id))
            Dart.await { server.online(me) }
            println("native/backgroundRunning -> " + dart.value("native", "backgroundRunning"))
            server.send(friend, me, "晚上一起吃饭吗？")
            Dart.await { notifications.allNotifications.any { it.extras.getString("android.title") == friend.name } }
            notifications.allNotifications.forEach { println("notification: ${it.extras.getString("android.title")} — ${it.extras.getCharSequence("android.text")}") }
        } finally {
            Dart.stopServices()
            server.stop()
        }
    }
}
