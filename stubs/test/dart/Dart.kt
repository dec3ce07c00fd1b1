// Stand-in for the Dart side of the Flutter app: it launches MainActivity under Robolectric, calls
// its channels through the messenger stand-in, and reads what native code sent back.
package dart

import android.content.Intent
import android.os.Looper
import com.melmero.senda.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Dart(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls `com.melmero.senda/<channel>` and waits for the answer, running the main looper. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): BinaryMessenger.Reply {
        val reply = messenger.call("com.melmero.senda/$channel", method, arguments)
        await(timeoutMs) { reply.done }
        return reply
    }

    /** Like [call], but the answer must be a success; its value is returned. */
    fun value(channel: String, method: String, arguments: Any? = null): Any? = call(channel, method, arguments).let {
        check(it.errorCode == null) { "$method failed: ${it.errorCode} ${it.errorMessage}" }
        it.value
    }

    /** What native code sent to Dart with invokeMethod [method]. */
    fun received(method: String) = messenger.sent.filter { it.method == method }.map { it.arguments }

    companion object {
        /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
        fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < deadline) { "timed out after $timeoutMs ms" }
                Thread.sleep(10)
            }
        }
    }
}
