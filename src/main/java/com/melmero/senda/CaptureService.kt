/*
 * Runs microphone capture on its own thread inside a foreground service. A start command that
 * names a different source stops the old thread and starts a new one. onStartCommand promotes the
 * service and calls finish to end any earlier thread. It then starts capture, which opens the
 * phone or headset input, attaches echo control and the wake engine, and loops 1,600-sample reads
 * into CaptureState, VoiceCommand and the engine. The running flag is the only link between the
 * two sides; clearing it ends the loop, and the loop's finally block releases everything and
 * reports the final state.
 */
package com.melmero.senda

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Foreground microphone capture, 16 kHz mono PCM16, from the phone (address "phone") or the
 * Bluetooth SCO input with the given address. Each read goes to CaptureState, VoiceCommand and
 * WakeWordEngine on one sample clock: samples since the capture started.
 */
class CaptureService : Service() {
    /**
     * Written on the main thread and read by the capture loop on every pass, so it is volatile.
     * Once it is false, the loop exits after its current read.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    /**
     * The source of the capture now running. A repeat start for the same source keeps it going
     * instead of restarting it.
     */
    private var address = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val next = intent?.getStringExtra("address")
        // A start without an address, including a null intent, stops the service instead of
        // capturing.
        if (next == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Promotion runs before either early return, because a service started with
        // startForegroundService must call startForeground.
        promote()
        if (running && next == address) return START_NOT_STICKY
        // The old loop is stopped before the new one starts, so two threads never read the
        // microphone at once.
        finish()
        address = next
        running = true
        thread = Thread({ capture(next) }, "senda-capture").apply { start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        finish()
        super.onDestroy()
    }

    private fun finish() {
        running = false
        // Waits at most 3,000 ms for the loop to see the cleared flag and run its cleanup, then
        // drops the reference either way.
        thread?.join(3_000)
        thread = null
    }

    private fun promote() {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel("capture", "语音唤醒监听", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, "capture")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("声达正在监听")
            .setContentText("正在采集音频，用于唤醒词与录音")
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // A refused promotion is only logged; capture still goes ahead.
            Log.w("SendaAudio", "Foreground promotion refused: ${e.javaClass.simpleName}")
        }
    }

    private fun capture(address: String) {
        val phone = address == PhoneWake.SOURCE
        val audio = getSystemService(AudioManager::class.java)
        var recorder: AudioRecord? = null
        var echo: EchoControl? = null
        var engine: WakeWordEngine? = null
        var state = "stopped"
        var detail = "已停止采集"
        CaptureState.reset(address)
        try {
            val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) error("设备不支持 16 kHz 录音")
            // For the phone the device is null and nothing is looked up. Any other address must
            // match the address of a connected Bluetooth SCO input, or capture fails with an
            // error.
            val device = if (phone) null else audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && it.address == address }
                ?: error("未找到该耳机的麦克风，请确认耳机已连接")
            if (device != null) {
                // The call audio mode and headset routing come before the recorder opens, so the
                // SCO microphone delivers audio. API 31 and later use setCommunicationDevice;
                // older versions start SCO.
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= 31) audio.setCommunicationDevice(device) else @Suppress("DEPRECATION") audio.startBluetoothSco()
            }
            // The buffer is twice the minimum but at least 6,400 bytes, which is 3,200 samples, or
            // 200 ms at 16 kHz mono PCM16.
            recorder = AudioRecord(
                if (phone) MediaRecorder.AudioSource.VOICE_RECOGNITION else MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum * 2, 6400)
            )
            if (recorder.state != AudioRecord.STATE_INITIALIZED) error("麦克风初始化失败")
            if (device != null) {
                recorder.setPreferredDevice(device)
                // Echo cancellation is attached only for headset captures, bound to this
                // recorder's audio session.
                echo = AndroidEchoCanceler.attach(recorder.audioSessionId, CaptureState::echoStatus)
            }
            recorder.startRecording()
            // If startRecording returns but recording has not begun, the error path runs.
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) error("无法开始录音")
            val wake = WakeWordEngine(this, CaptureState::wakeStatus) { keyword, end ->
                CaptureState.wakeDetected(keyword)
                PhoneWake.onWake(this, keyword, phone, end)
            }
            engine = wake
            wake.start()
            CaptureState.update("capturing", if (phone) "正在使用手机麦克风" else "正在采集耳机音频", true)
            // 1,600 samples is 100 ms per read.
            val buffer = ShortArray(1_600)
            // The clock restarts at 0 for each capture. VoiceCommand sees the jump and resets its
            // origin: if the old clock stood at 48,000, a first block ending at 1,600 starts at 0,
            // not 48,000.
            var clock = 0L
            while (running) {
                val read = recorder.read(buffer, 0, buffer.size)
                // A negative count is an error code; throwing ends the loop with the error state.
                if (read < 0) error("音频读取失败（$read）")
                clock += read
                CaptureState.accept(buffer, read)
                VoiceCommand.accept(buffer, read, clock)
                // Playback and enrolment audio must not wake the assistant.
                if (CaptureState.isPlaying() || CaptureState.isEnrolling()) wake.flush() else wake.accept(buffer, read, clock)
            }
        } catch (e: Exception) {
            Log.w("SendaAudio", "Capture failed: ${e.javaClass.simpleName}")
            state = "error"
            detail = e.message ?: "音频采集失败"
        } finally {
            // Every release is null-checked, so teardown also works when setup failed partway
            // through.
            engine?.stop()
            echo?.close()
            // stop can throw if recording never started; that is ignored so release still runs.
            recorder?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
            // This tests the address, not whether a device was found, so headset routing and the
            // audio mode are reset even when capture failed before the device lookup.
            if (!phone) {
                if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice() else @Suppress("DEPRECATION") audio.stopBluetoothSco()
                audio.mode = AudioManager.MODE_NORMAL
            }
            CaptureState.update(state, detail, false)
        }
    }

    private companion object {
        /**
         * A fixed id, so each promotion updates the same notification.
         */
        const val NOTIFICATION_ID = 2030
    }
}
