// Stand-in for Flutter's MethodChannel: handlers and invokeMethod go through the BinaryMessenger stand-in.
package io.flutter.plugin.common

/**
 * Routes handlers through the messenger; invokeMethod only records the call, whereas Flutter
 * delivers it to Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent.add(BinaryMessenger.Sent(name, method, arguments))
    }
}
