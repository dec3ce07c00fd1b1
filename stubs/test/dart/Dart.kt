// Stand-in for the Dart side of the Flutter app: it launches MainActivity under Robolectric, calls
// its channels through the messenger stand-in, and reads what native code sent back.
package dart

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.melmero.senda.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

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
        private val services = mutableMapOf<String, ServiceController<out Service>>()

        /**
         * The Android host's part, which Robolectric leaves to the caller: runs the services that
         * were started (one instance per class) and destroys the ones stopped.
         */
        @Suppress("UNCHECKED_CAST")
        fun runServices() {
            val host = shadowOf(RuntimeEnvironment.getApplication())
            while (true) {
                val intent = host.nextStartedService ?: break
                val name = intent.component!!.className
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, 1)
            }
            while (true) {
                val intent = host.nextStoppedService ?: break
                services.remove(intent.component!!.className)?.destroy()
            }
            services.entries.removeIf { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
        }

        /** Restarts a running service as the system does after killing it: a fresh one, a null intent. */
        @Suppress("UNCHECKED_CAST")
        fun restartService(name: String) {
            services.remove(name)?.destroy()
            services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, null).create().also { it.startCommand(0, 1) }
        }

        fun service(name: String): Service? = services[name]?.get()

        /** Destroys every service still running, as the end of a run does. */
        fun stopServices() {
            services.values.forEach { it.destroy() }
            services.clear()
        }

        /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
        fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                runServices()
                if (condition()) return
                check(System.currentTimeMillis() < deadline) { "timed out after $timeoutMs ms" }
                Thread.sleep(10)
            }
        }
    }
}
