/*
 * Keeps wake preference flags in a private SharedPreferences file and reacts to wake events with
 * feedback and, when enabled, a spoken command. A wake is either just acknowledged or, when
 * assistant voice is on and SpeechModels.ready is true, acknowledged with a command prompt before
 * VoiceCommand.begin takes over. All on-screen feedback goes through status, which posts under one
 * fixed notification id, so each update replaces the previous one.
 */
package com.melmero.senda

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

/** Handles and acknowledges phone-hosted wake events. */
object PhoneWake {
    const val SOURCE = "phone"
    private const val PREFS = "senda-phone-wake"
    private const val ENABLED = "enabled"
    private const val CHANNEL = "wake-response"
    private const val NOTIFICATION_ID = 7403

    /**
     * Defaults to false when the key was never written, while assistantVoice and speakReplies
     * default to true.
     */
    fun enabled(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, value).apply()
    }

    fun assistantVoice(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("assistant_voice", true)

    fun speakReplies(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("speak_replies", true)

    /**
     * Both keys go into one editor, so apply commits them together; reads see the new values at
     * once even before the disk write finishes.
     */
    fun setAssistantVoice(context: Context, enabled: Boolean, speak: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("assistant_voice", enabled).putBoolean("speak_replies", speak).apply()
    }

    /**
     * A wake that arrives while VoiceCommand.active is true is ignored. The phone flag only
     * matters on the non-voice path: there, a false value means the wake produces no feedback at
     * all.
     */
    fun onWake(context: Context, phrase: String, phone: Boolean, at: Long) {
        val app = context.applicationContext
        if (VoiceCommand.active) return
        val voice = assistantVoice(app) && SpeechModels.ready(app)
        if (!voice) { if (phone) acknowledge(app, phrase); return }
        // Any current AssistantVoice speech is stopped before the acknowledgement tone and prompt
        // play.
        AssistantVoice.stopSpeaking()
        acknowledge(app, phrase, "请说出你的指令…")
        // `at` is on the capture's sample clock: the command replays from 40,000 samples (2.5 s at
        // 16 kHz) before the wake's end; e.g. at = 100_000 gives 60_000.
        VoiceCommand.begin(app, phrase, at - 40_000L, { text, audio ->
            status(app, "正在发给声达助手", text)
            // Reply states map to notification titles: "sent" and "reply" have their own titles,
            // and any other state is shown under the failure title.
            AssistantVoice.send(app, text, audio) { state, reply ->
                when (state) {
                    "sent" -> status(app, "已发给声达助手", reply)
                    "reply" -> status(app, "声达助手", reply)
                    else -> status(app, "声达助手未能处理", reply)
                }
            }
        }, { state, text ->
            if (state != "listening") status(app, "声达助手", text)
        })
    }

    /**
     * Any exception is logged by class name only and swallowed, so callers never see notification
     * failures. The notification cancels on tap, expires after 60 s, and with setOnlyAlertOnce
     * later updates under the same id do not alert again.
     */
    fun status(context: Context, title: String, text: String) {
        try {
            val manager = context.getSystemService(NotificationManager::class.java)
            ensureChannel(manager)
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openIntent(context))
                .setAutoCancel(true)
                .setTimeoutAfter(60_000L)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        } catch (error: Exception) {
            Log.w("SendaWake", "Status notification failed: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Runs before every post; recreating an existing channel does not reset it. Sound and
     * vibration are off on the channel because acknowledge plays its own vibration and tone. Below
     * API 26 there are no channels, and the builder's channel id is ignored.
     */
    private fun ensureChannel(manager: NotificationManager) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL, "语音唤醒响应", NotificationManager.IMPORTANCE_HIGH,
            )
            channel.setSound(null, null)
            channel.enableVibration(false)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * With a fixed request code and FLAG_UPDATE_CURRENT, the same PendingIntent is reused.
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one.
     */
    private fun openIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "com.melmero.senda.WAKE"
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Vibrates for 120 ms, optionally plays a 150 ms tone, then always posts the status
     * notification, even if vibration or tone failed.
     */
    fun acknowledge(
        context: Context,
        phrase: String,
        prompt: String = "已听到“${phrase}”，点按打开声达",
        tone: Boolean = true,
    ) {
        try {
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(120)
            }
        } catch (_: Exception) {}
        if (tone) try {
            // The local tone shadows the parameter, and 70 is the volume on ToneGenerator's 0–100
            // scale.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            // Release is delayed 400 ms on the main looper so the 150 ms tone can finish;
            // releasing right away would cut it off.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 400)
        } catch (_: Exception) {}
        status(context, "声达已唤醒", prompt)
    }
}
