package com.melmero.senda

import android.content.Intent
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var updates: AppUpdateChannel? = null
    private var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        updates = AppUpdateChannel(this, messenger)
        channel = MethodChannel(messenger, "com.melmero.senda/native").apply { setMethodCallHandler(::onMethodCall) }
        deliver(intent)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        updates?.dispose()
        updates = null
        channel?.setMethodCallHandler(null)
        channel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deliver(intent)
    }

    override fun onResume() {
        super.onResume()
        CallMonitorService.appVisible = true
        CallMonitorService.removeIncomingOverlay()
    }

    override fun onPause() {
        CallMonitorService.appVisible = false
        super.onPause()
    }

    /** Hands a call or message notification's launch to Dart. */
    private fun deliver(intent: Intent?) {
        val extras = intent?.extras ?: return
        val launch = listOf("call_id", "call_action", "peer_id").filter(extras::containsKey).associateWith(extras::get)
        if (launch.isNotEmpty()) channel?.invokeMethod("intent", launch)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "startBackground" -> {
                    val url = call.argument<String>("url") ?: error("缺少服务器地址")
                    val token = call.argument<String>("token") ?: error("缺少登录凭证")
                    val user = call.argument<Number>("userId")?.toLong() ?: error("缺少用户编号")
                    ContextCompat.startForegroundService(this, Intent(this, CallMonitorService::class.java)
                        .putExtra("url", url).putExtra("token", token).putExtra("user_id", user))
                    result.success(null)
                }
                "stopBackground" -> {
                    MonitorStore.clear(this)
                    stopService(Intent(this, CallMonitorService::class.java))
                    result.success(null)
                }
                "backgroundRunning" -> result.success(CallMonitorService.isRunning())
                "dismissCall" -> { CallMonitorService.dismissFromApp(); result.success(null) }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error("native_failed", error.message ?: "操作失败", null)
        }
    }
}
