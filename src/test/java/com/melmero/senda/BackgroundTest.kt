/*
 * Checks the background service that holds a session with the fake server: start, sticky restart,
 * message notifications, incoming calls and their ending, token expiry and reconnection. start
 * launches the service through Dart and waits until the server sees the user online after a new
 * unread sync. Helpers read the message and call notifications, and they read the ringer's state
 * by reflection. Each test acts through the server, then awaits the notification or service state
 * it expects.
 */
package com.melmero.senda

import android.app.NotificationManager
import android.media.AudioManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import dart.Dart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import server.SendaServer

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SendaServer()
    private val me = server.user("我")
    /**
     * The friendship exists before any test runs, so messages and calls from the friend reach me.
     */
    private val friend = server.user("小林").also { server.befriend(me, it) }
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() {
        Dart.stopServices()
        server.stop()
    }

    private fun start(dart: Dart = Dart(), visible: Boolean = false): Dart {
        // Unless visible is set, the activity is paused before the service starts.
        if (!visible) dart.controller.pause()
        // Counting first means the wait below needs a new sync, not one from an earlier start in
        // the same test.
        val syncs = syncs()
        dart.value("native", "startBackground", mapOf("url" to server.url, "token" to me.token, "userId" to me.id))
        // Once connected, the service checks the current call, then asks for unread messages.
        Dart.await { syncs() > syncs && server.online(me) }
        return dart
    }

    private fun syncs() = server.requests.count { it.startsWith("GET /v1/unread") }

    /**
     * Message notifications are tagged per user and numbered by the hashCode of the peer's id.
     */
    private fun message(peer: SendaServer.User) = notifications.getNotification("message:${me.id}", peer.id.hashCode())

    private fun call() = notifications.getNotification(CallMonitorService.INCOMING_ID)

    /**
     * Reads CallRinger's private ringtone field; a non-null value counts as ringing.
     */
    private fun ringing() = CallRinger::class.java.getDeclaredField("ringtone").let { it.isAccessible = true; it.get(CallRinger) } != null

    private fun ring(): String {
        // Gives the default ringtone a 3000 ms duration so that ShadowMediaPlayer can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(3000, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val id = server.ring(friend, me)
        // The ringtone starts just after the notification is posted.
        Dart.await { call() != null && ringing() }
        return id
    }

    @Test
    fun startKeepsTheSessionAndAStickyRestartRestoresIt() {
        val dart = start(visible = true)
        assertEquals(true, dart.value("native", "backgroundRunning"))
        // The session is stored so that a restart can restore it.
        Dart.await { MonitorStore.load(app) == MonitorStore.Config(server.url, me.token, me.id) }
        // Simulates the system restarting the sticky service.
        Dart.restartService(CallMonitorService::class.java.name)
        // A second sync proves that the restored session connected.
        Dart.await { syncs() == 2 && server.online(me) }
        dart.value("native", "stopBackground")
        Dart.await { !CallMonitorService.isRunning() }
        assertNull(MonitorStore.load(app))
    }

    @Test
    fun aMessageIsNotifiedWithTheContactNameUntilRead() {
        start()
        server.send(friend, me, "晚上见")
        Dart.await { message(friend) != null }
        assertEquals("小林", message(friend).extras.getString("android.title"))
        assertEquals("晚上见", message(friend).extras.getCharSequence("android.text").toString())
        server.markRead(me, friend)
        Dart.await { message(friend) == null }
    }

    @Test
    fun missedMessagesAreRecoveredSilentlyWithoutAMarkAndAlertingWithOne() {
        server.send(friend, me, "第一条")
        val dart = start()
        Dart.await { message(friend) != null }
        // With no mark stored, a message found at the first start is posted in the silent group.
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, message(friend).group)
        // The stored mark now covers that message, so the next start treats newer messages as new.
        assertEquals(1L, MessageNotifications.mark(app, me.id))
        dart.value("native", "stopBackground")
        Dart.await { !CallMonitorService.isRunning() }
        server.send(friend, me, "第二条")
        start(dart)
        Dart.await { message(friend).extras.getCharSequence("android.text").toString() == "第二条" }
        // After the restart, the newer message alerts and belongs to no group.
        assertNull(message(friend).group)
    }

    @Test
    fun anIncomingCallRingsAndDeclineEndsItOnTheServer() {
        start()
        val id = ring()
        assertEquals("小林", call().extras.getString("android.title"))
        assertEquals(2, call().actions.size)
        assertTrue(ringing())
        // Tapping the notification opens the app, which hands the call to Dart.
        val opened = Dart(shadowOf(call().fullScreenIntent).savedIntent)
        assertEquals(mapOf("call_id" to id, "call_action" to "show"), opened.received("intent").single())
        val decline = call().actions.map { shadowOf(it.actionIntent) }.single { it.isBroadcast }
        // Delivers the decline broadcast straight to the receiver.
        CallActionReceiver().onReceive(app, decline.savedIntent)
        Dart.await { server.state(id) == "ended" && call() == null }
        assertTrue(server.requests.any { it.startsWith("POST /v1/calls/$id {\"action\":\"end\"}") })
        assertFalse(ringing())
    }

    @Test
    fun anEndedCallIsDismissed() {
        start()
        val id = ring()
        server.end(id)
        Dart.await { call() == null }
        assertFalse(ringing())
    }

    @Test
    fun aRingPastItsDeadlineIsDismissed() {
        start()
        ring()
        // Allows up to 60 s for the ring's deadline to pass.
        Dart.await(60_000) { call() == null }
        assertFalse(ringing())
    }

    @Test
    fun aRefusedTokenEndsTheSessionAfterTheGracePeriod() {
        start()
        me.token = "expired"
        // Dropping the sockets makes the reconnect present the refused token.
        server.dropSockets()
        // Allows up to 100 s, enough to cover the grace period.
        Dart.await(100_000) { !CallMonitorService.isRunning() }
        assertNull(MonitorStore.load(app))
        // The expiry notice is the only notification left.
        assertEquals("登录已过期", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun aDroppedSocketReconnects() {
        start()
        server.dropSockets()
        Dart.await { syncs() == 2 && server.online(me) }
    }
}
