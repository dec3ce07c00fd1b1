/*
 * Posts and cancels per-peer message notifications. For each user, shared preferences keep a mark
 * of the highest message id shown. show skips the user's own messages and ids at or below floor.
 * It posts under the tag "message:" plus the user, with the peer's hash as id, so a newer message
 * from the same peer replaces the older one; then it raises the mark. clear cancels the tagged
 * notifications of every user. sessionExpired posts under its own untagged id.
 */
package com.melmero.senda

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import org.json.JSONObject

/**
 * One notification per peer, tagged with the signed-in user. The mark is the highest message id
 * already shown for a user; -1 means none yet.
 */
object MessageNotifications {
    private const val CHANNEL = "messages"
    private const val PREFS = "senda-messages"
    private const val TAG = "message"
    private const val EXPIRED_ID = 2020

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "新消息", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    fun show(context: Context, message: JSONObject, user: Long, name: String?, floor: Long = -1, notify: Boolean = true) {
        val peer = message.optLong("sender_id")
        val id = message.optLong("id")
        // With floor 40, message 40 is skipped and 41 is shown. optLong gives 0 for a missing id,
        // which any floor of 0 or more skips.
        if (peer == user || id <= floor) return
        // The peer hash as request code gives each peer its own PendingIntent, and UPDATE_CURRENT
        // refreshes its extras. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which
        // gets peer_id through onNewIntent.
        val open = PendingIntent.getActivity(
            context, peer.hashCode(),
            Intent(context, MainActivity::class.java).setAction("com.melmero.senda.MESSAGE").putExtra("peer_id", peer)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_message_notification)
            .setContentTitle(name?.takeIf { it.isNotBlank() } ?: "联系人")
            .setContentText(message.optString("body"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSilent(!notify)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify("$TAG:$user", peer.hashCode(), notification)
        // The mark only rises: showing message 35 after 41 leaves it at 41.
        if (id > mark(context, user)) setMark(context, user, id)
    }

    fun cancelPeer(context: Context, user: Long, peer: Long) {
        context.getSystemService(NotificationManager::class.java).cancel("$TAG:$user", peer.hashCode())
    }

    fun clear(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only tags with the message prefix are cancelled, so the untagged session-expired
        // notification stays.
        manager.activeNotifications.filter { it.tag?.startsWith("$TAG:") == true }.forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * -1 when no mark was ever stored for this user.
     */
    fun mark(context: Context, user: Long): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("mark:$user", -1L)

    /**
     * Starts the mark at 0, which is distinct from -1, meaning none yet.
     */
    fun startMark(context: Context, user: Long) = setMark(context, user, 0L)

    private fun setMark(context: Context, user: Long, id: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("mark:$user", id).apply()
    }

    fun sessionExpired(context: Context) {
        val open = PendingIntent.getActivity(
            context, EXPIRED_ID, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // No tag, so clear leaves this one in place; the same id also serves as the request code.
        context.getSystemService(NotificationManager::class.java).notify(EXPIRED_ID, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_message_notification)
            .setContentTitle("登录已过期")
            .setContentText("请打开声达重新登录，以继续接收消息与来电")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }
}
