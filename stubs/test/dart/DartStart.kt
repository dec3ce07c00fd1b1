// The start example: the Dart side (a stand-in for the Flutter app) launches MainActivity under
// Robolectric and calls its channels, printing what came back. Run it with the README's command.
package dart

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DartStart {
    @Test
    fun start() {
        val dart = Dart()
        println("app_update/info -> " + dart.value("app_update", "info"))
    }
}
