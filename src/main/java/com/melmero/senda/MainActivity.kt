/*
 * Links the Flutter UI to native services over one method channel. onMethodCall answers quick
 * calls inline and passes slow ones through background, which runs them on the single worker and
 * answers on the main thread. configureFlutterEngine sets up the channel, makes forward the
 * CaptureState listener so capture snapshots reach Dart, and hands over launch extras.
 * cleanUpFlutterEngine undoes this and shuts down the worker. The activity also holds the
 * personal-wake enrolment takes and the single dictation in progress.
 */
package com.melmero.senda

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    private var updates: AppUpdateChannel? = null
    private var channel: MethodChannel? = null
    /**
     * The worker has one thread, so jobs run in order. takes is only changed here, because both
     * enroll and enrollCancel run on this worker.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /** Embeddings of the personal wake takes so far, all of [enrolling]. */
    private val takes = mutableListOf<FloatArray>()
    /**
     * The phrase the stored takes belong to.
     */
    private var enrolling = ""
    private var dictation: Dictation? = null
    /**
     * Kept as a field so cleanup can compare identity. It posts to the main thread because
     * CaptureState may call it from the capture thread.
     */
    private val forward: (Map<String, Any?>) -> Unit = { snapshot -> main.post { channel?.invokeMethod("capture", snapshot) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resumes phone-microphone capture at launch if phone wake is on.
        if (PhoneWake.enabled(this)) startCapture(PhoneWake.SOURCE)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        updates = AppUpdateChannel(this, messenger)
        channel = MethodChannel(messenger, "com.melmero.senda/native").apply { setMethodCallHandler(::onMethodCall) }
        CaptureState.listener = forward
        // The launch intent is delivered once the channel exists; before that, deliver would drop
        // it.
        deliver(intent)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        updates?.dispose()
        updates = null
        channel?.setMethodCallHandler(null)
        channel = null
        // A newer activity's listener stays.
        if (CaptureState.listener === forward) CaptureState.listener = null
        dictation?.cancel()
        dictation = null
        worker.shutdown()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, so later getIntent calls see it.
        setIntent(intent)
        deliver(intent)
    }

    override fun onResume() {
        super.onResume()
        // Marks the app visible for CallMonitorService and removes any incoming-call overlay while
        // the activity is in front.
        CallMonitorService.appVisible = true
        CallMonitorService.removeIncomingOverlay()
    }

    override fun onPause() {
        CallMonitorService.appVisible = false
        super.onPause()
    }

    /**
     * One take of the personal wake phrase: it must contain the phrase, and gives one voice
     * embedding. The third take of the same phrase saves it. Returns the takes so far.
     */
    private fun enroll(phrase: String, samples: FloatArray): Int {
        // A different phrase throws away the takes of the old one.
        if (phrase != enrolling) { takes.clear(); enrolling = phrase }
        val keywords = PersonalWake.keywords(this, phrase)
        // check throws with this message, and background passes it to Dart as a native_failed
        // error.
        check(PersonalWake.containsKeyword(this, keywords, phrase, samples)) { "没有听清“$phrase”，请再说一次" }
        val extractor = PersonalWake.extractor(this)
        try {
            // The extractor is released even when the embedding fails.
            takes += PersonalWake.embedding(extractor, samples)
        } finally {
            extractor.release()
        }
        // Takes one and two return 1 and 2. The third saves all three, sets the wake phrase and
        // clears the list.
        if (takes.size < 3) return takes.size
        // The list is copied before it is cleared below.
        PersonalWake.save(this, phrase, keywords, takes.toList())
        CaptureState.setWakePhrase(phrase)
        takes.clear()
        return 3
    }

    private fun startCapture(address: String) {
        ContextCompat.startForegroundService(this, Intent(this, CaptureService::class.java).putExtra("address", address))
    }

    /** Runs slow work on the worker and answers on the main thread. */
    private fun background(result: MethodChannel.Result, work: () -> Any?) {
        // The result is answered on the main thread in both the success and error cases.
        worker.execute {
            try {
                val value = work()
                main.post { result.success(value) }
            } catch (error: Exception) {
                main.post { result.error("native_failed", error.message ?: "操作失败", null) }
            }
        }
    }

    /** Hands a call or message notification's launch to Dart. */
    private fun deliver(intent: Intent?) {
        val extras = intent?.extras ?: return
        // Only these three keys are forwarded, with their values. A call launch with call_id and
        // call_action gives a two-entry map.
        val launch = listOf("call_id", "call_action", "peer_id").filter(extras::containsKey).associateWith(extras::get)
        if (launch.isNotEmpty()) channel?.invokeMethod("intent", launch)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any exception thrown inside a branch, including error() for a missing argument, becomes
        // a native_failed result.
        try {
            when (call.method) {
                "startBackground" -> {
                    val url = call.argument<String>("url") ?: error("缺少服务器地址")
                    val token = call.argument<String>("token") ?: error("缺少登录凭证")
                    // Read as Number, so a Dart int arrives whether it was sent as Integer or
                    // Long.
                    val user = call.argument<Number>("userId")?.toLong() ?: error("缺少用户编号")
                    ContextCompat.startForegroundService(this, Intent(this, CallMonitorService::class.java)
                        .putExtra("url", url).putExtra("token", token).putExtra("user_id", user))
                    result.success(null)
                }
                "stopBackground" -> {
                    // The stored session is cleared before the service stops, so a sticky restart
                    // finds nothing to restore.
                    MonitorStore.clear(this)
                    stopService(Intent(this, CallMonitorService::class.java))
                    result.success(null)
                }
                "backgroundRunning" -> result.success(CallMonitorService.isRunning())
                "dismissCall" -> { CallMonitorService.dismissFromApp(); result.success(null) }
                "startCapture" -> {
                    val address = call.argument<String>("address") ?: error("缺少音频设备")
                    // Tells the policy this address is wanted again, then starts it.
                    AutoCapturePolicy.shared.resume(address)
                    startCapture(address)
                    result.success(null)
                }
                "stopCapture" -> {
                    // Records a pause for the device now capturing, then stops the service.
                    AutoCapturePolicy.shared.pause(CaptureState.snapshot()["deviceAddress"] as String)
                    stopService(Intent(this, CaptureService::class.java))
                    result.success(null)
                }
                "autoCapture" -> {
                    val addresses = call.argument<List<String>>("addresses").orEmpty()
                    val running = CaptureState.snapshot()["running"] == true
                    // The policy picks the address to start, or null, using the monotonic clock.
                    // Dart receives the same value.
                    val address = AutoCapturePolicy.shared.next(addresses, running, call.argument<Boolean>("busy") == true, SystemClock.elapsedRealtime())
                    if (address != null) startCapture(address)
                    result.success(address)
                }
                "captureStatus" -> result.success(CaptureState.snapshot())
                "takePcm" -> result.success(CaptureState.takePcm())
                "setPlayback" -> { CaptureState.setPlayback(call.argument<Boolean>("playing") == true); result.success(null) }
                "startRecording" -> { CaptureState.startRecording(this); result.success(null) }
                "stopRecording" -> { CaptureState.stopRecording(); result.success(null) }
                "recordings" -> background(result) { RecordingStore.list(this) }
                "recordingPath" -> result.success(RecordingStore.file(this, call.argument<String>("id").orEmpty()).path)
                "setUser" -> {
                    PersonalWake.setActiveUser(call.argument<Number>("userId")?.toString().orEmpty())
                    // Switches the personal-wake user, then shows that user's saved phrase or the
                    // built-in one.
                    CaptureState.setWakePhrase(PersonalWake.load(this)?.phrase ?: "你好声达")
                    result.success(null)
                }
                "personalWake" -> result.success(PersonalWake.load(this)?.phrase)
                "clearPersonalWake" -> {
                    PersonalWake.clear(this)
                    CaptureState.setWakePhrase("你好声达")
                    result.success(null)
                }
                "enrollStart" -> { CaptureState.startEnrollment(); result.success(null) }
                "enrollFinish" -> {
                    // The samples are taken on the main thread at the moment of the call.
                    // Normalising the phrase makes repeat takes of one phrase compare equal in
                    // enroll.
                    val samples = CaptureState.finishEnrollment()
                    val phrase = WakePhrase.normalize(call.argument<String>("phrase").orEmpty())
                    background(result) { enroll(phrase, samples) }
                }
                "enrollCancel" -> background(result) { CaptureState.cancelEnrollment(); takes.clear(); null }
                "assistantVoice" -> result.success(mapOf("enabled" to PhoneWake.assistantVoice(this), "speakReplies" to PhoneWake.speakReplies(this)))
                "setAssistantVoice" -> {
                    PhoneWake.setAssistantVoice(this, call.argument<Boolean>("enabled") == true, call.argument<Boolean>("speakReplies") == true)
                    result.success(null)
                }
                "dictationStart" -> {
                    // Only one dictation exists at a time; a new start cancels the previous one.
                    dictation?.cancel()
                    dictation = null
                    dictation = Dictation()
                    result.success(null)
                }
                "dictationStop" -> {
                    val running = dictation ?: error("没有正在进行的听写")
                    // Cleared before recognition, so a later start cannot cancel audio already
                    // handed to the worker.
                    dictation = null
                    background(result) { SpeechModels.recognize(this, running.stop()) }
                }
                "dictationCancel" -> {
                    dictation?.cancel()
                    dictation = null
                    result.success(null)
                }
                "transcribeFile" -> {
                    val path = call.argument<String>("path") ?: error("缺少语音文件")
                    background(result) { SpeechModels.recognize(this, VoiceFile.decode(File(path))) }
                }
                "commandAudio" -> {
                    val user = call.argument<Number>("userId")?.toLong() ?: error("缺少用户编号")
                    background(result) { CommandAudio.list(this, user) }
                }
                "readCommandAudio" -> {
                    val user = call.argument<Number>("userId")?.toLong() ?: error("缺少用户编号")
                    val message = call.argument<Number>("messageId")?.toLong() ?: error("缺少消息编号")
                    background(result) { CommandAudio.read(this, user, message) }
                }
                "wakeTuning" -> result.success(WakeTuning.load(this).toMap())
                "saveWakeTuning" -> {
                    // Each field is required. The first one missing throws its own message, and
                    // nothing is saved.
                    WakeTuning.save(this, WakeTuning(
                        call.argument<Number>("threshold")?.toFloat() ?: error("缺少关键词阈值"),
                        call.argument<Number>("score")?.toFloat() ?: error("缺少关键词加分"),
                        call.argument<Number>("speakerThreshold")?.toDouble() ?: error("缺少声纹阈值"),
                        call.argument<Number>("trailingBlanks")?.toInt() ?: error("缺少结束确认"),
                        call.argument<Number>("activePaths")?.toInt() ?: error("缺少候选路径"),
                        call.argument<Number>("cooldownMs")?.toInt() ?: error("缺少重复抑制"),
                        call.argument<Boolean>("verifySpeaker") ?: error("缺少声纹验证开关"),
                    ))
                    result.success(null)
                }
                "wakeDebug" -> result.success(WakeDebug.snapshot())
                "clearWakeDebug" -> { WakeDebug.clearStatistics(); result.success(null) }
                "phoneWake" -> result.success(PhoneWake.enabled(this))
                "setPhoneWake" -> {
                    val enabled = call.argument<Boolean>("enabled") == true
                    PhoneWake.setEnabled(this, enabled)
                    // Enabling starts phone capture. Disabling stops the service only when the
                    // phone is the current source, so a headset capture keeps running.
                    if (enabled) {
                        startCapture(PhoneWake.SOURCE)
                    } else if (CaptureState.snapshot()["deviceAddress"] == PhoneWake.SOURCE) {
                        stopService(Intent(this, CaptureService::class.java))
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            // The thrown message is passed to Dart, with a generic text when it is missing.
            result.error("native_failed", error.message ?: "操作失败", null)
        }
    }
}
