/*
 * Sends text, and optionally recorded audio, to the user's assistant on a background thread, then
 * polls for the answer and speaks it. Progress reaches the caller as sent after the post, reply
 * when an answer arrives, and error for a failure at any step, including while polling. The
 * assistant id is cached per user. One text-to-speech engine is created lazily and reused once it
 * has initialised.
 */
package com.melmero.senda

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Runs the assistant round-trip outside the activity lifecycle. Callback order:
 * sent -> reply, or one error event. */
object AssistantVoice {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Cached assistant id and the user it belongs to, read and written only inside the
     * synchronized assistant method.
     */
    private var assistantId = 0L
    private var assistantOwner = 0L
    private var tts: TextToSpeech? = null
    /**
     * Set by the engine's init callback and read by the thread waiting in engine.
     */
    @Volatile private var ttsReady = false

    fun send(context: Context, text: String, audio: ShortArray? = null, onState: (String, String) -> Unit) {
        val app = context.applicationContext
        Thread({
            try {
                val config = MonitorStore.load(app) ?: error("请先打开声达并登录")
                val assistant = assistant(config)
                val sent = JSONObject(call(config, Request.Builder()
                    .url("${config.url}/v1/messages")
                    .post(
                        JSONObject().put("recipient_id", assistant)
                            .put("body", text)
                            .put("client_id", "voice-${UUID.randomUUID()}")
                            .toString()
                            .toRequestBody("application/json".toMediaType()),
                    )))
                if (audio != null) {
                    // Persist before the long reply wait.
                    CommandAudio.save(app, config.user, sent.getLong("id"), audio)
                }
                onState("sent", text)
                // With spoken replies off, the round-trip stops after sent with no reply or error
                // event.
                if (!PhoneWake.speakReplies(app)) return@Thread
                // A timeout without an answer returns null and ends the thread with no further
                // event.
                val reply = awaitReply(config, assistant, sent.getLong("id")) ?: return@Thread
                onState("reply", reply)
                speak(app, reply)
            } catch (e: Exception) {
                Log.w("SendaVoice", "Assistant request failed: ${e.javaClass.simpleName}")
                onState("error", e.message ?: "发送失败，请重试")
            }
        }, "senda-assistant-voice").start()
    }

    private fun call(config: MonitorStore.Config, request: Request.Builder): String =
        http.newCall(request.header("Authorization", "Bearer ${config.token}").build()).execute().use { response ->
            if (response.code == 401) error("登录已过期，请打开声达重新登录")
            if (!response.isSuccessful) error("声达助手暂时无法连接（${response.code}）")
            response.body?.string() ?: error("服务器没有返回内容")
        }

    @Synchronized private fun assistant(config: MonitorStore.Config): Long {
        // A different user or a non-positive id forces a fresh lookup from the server.
        if (assistantOwner == config.user && assistantId > 0) return assistantId
        val id = JSONObject(call(config, Request.Builder().url("${config.url}/v1/assistant"))).getLong("id")
        assistantId = id
        assistantOwner = config.user
        return id
    }

    /** Polls every 1.5 s for up to two minutes for the assistant's first reply. */
    private fun awaitReply(config: MonitorStore.Config, assistant: Long, after: Long): String? {
        // The loop sleeps before each poll and checks the deadline only at its start, so 120 s
        // allows about 80 polls, and a slow request can run past the deadline.
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1_500)
            val rows = JSONArray(call(config, Request.Builder()
                .url("${config.url}/v1/messages?peer_id=$assistant&after_id=$after&metadata=1")))
            for (i in 0 until rows.length()) {
                val item = rows.getJSONObject(i)
                // Only rows from the assistant after the posted message id count, and optString
                // yields an empty string when body is missing.
                if (item.optLong("sender_id") == assistant) return item.optString("body")
            }
        }
        return null
    }

    fun speak(context: Context, value: String) {
        // Strips markdown symbols, collapses runs of whitespace to one space and caps the result
        // at 400 characters, so bold Hi followed by a newline and there becomes Hi there.
        val text = value.replace(Regex("[*#`>|_~]+"), "").replace(Regex("\\s+"), " ").trim().take(400)
        if (text.isEmpty()) return
        val app = context.applicationContext
        val engine = engine(app) ?: return
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), "senda-assistant")
    }

    fun stopSpeaking() {
        try { tts?.stop() } catch (_: Exception) {}
    }

    @Synchronized private fun engine(context: Context): TextToSpeech? {
        // A ready engine is reused; otherwise a new one is built and must finish initialising
        // within 5 s.
        tts?.let { if (ttsReady) return it }
        val latch = CountDownLatch(1)
        val created = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS)
        // A timeout leaves ttsReady false, so the new engine is shut down and speak does nothing.
        if (!ttsReady) {
            Log.w("SendaVoice", "No usable text-to-speech engine")
            created.shutdown(); return null
        }
        val chinese = created.setLanguage(Locale.SIMPLIFIED_CHINESE)
        // A negative result means Simplified Chinese is missing or unsupported, so the device
        // locale is tried instead.
        if (chinese < 0) created.setLanguage(Locale.getDefault())
        created.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())
        tts = created
        return created
    }
}
