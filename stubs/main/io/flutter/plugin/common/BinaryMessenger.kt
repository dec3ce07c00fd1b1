// Stand-in for Flutter's BinaryMessenger, without a codec: it keeps each channel's handler so the
// Dart side (the start example, tests) can call a method and read its reply, and keeps what native
// code sent to Dart with invokeMethod.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class BinaryMessenger {
    class Sent(val channel: String, val method: String, val arguments: Any?)

    /** One call's answer: a value, an error code with its message, or not implemented. */
    class Reply : MethodChannel.Result {
        private val latch = CountDownLatch(1)
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var errorMessage: String? = null
        val done get() = latch.count == 0L

        override fun success(result: Any?) { value = result; latch.countDown() }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; latch.countDown()
        }

        override fun notImplemented() = error("notImplemented", null, null)
    }

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val sent = CopyOnWriteArrayList<Sent>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side calls [method] on [channel]; the handler answers into the returned reply. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply = Reply().also { reply ->
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
    }
}
