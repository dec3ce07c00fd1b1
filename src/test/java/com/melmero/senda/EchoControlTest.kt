/*
 * Checks how EchoControl reports an echo effect's state through its callback. The fake effect lets
 * a test set its control, its enabled flag and whether enable fails, and lets it call the
 * registered listener. Starting reports active, unavailable or failed, later changes report lost
 * or failed, and closing releases the effect.
 */
package com.melmero.senda

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EchoControlTest {
    private class FakeEffect(private val enableFails: Boolean = false) : EchoEffect {
        override var enabled = false
        override var hasControl = true
        var listener: (() -> Unit)? = null
        var closed = false
        override fun enable() { if (enableFails) error("refused"); enabled = true }
        override fun onChange(listener: (() -> Unit)?) { this.listener = listener }
        override fun close() { closed = true }
    }

    private val states = mutableListOf<String>()
    private val report: (String, String) -> Unit = { state, _ -> states += state }

    @Test
    fun reportsActiveThenFollowsChangesUntilClosed() {
        val effect = FakeEffect()
        val control = EchoControl({ effect }, report)
        // Losing control reports lost.
        effect.hasControl = false; effect.listener!!()
        // Control is back but the effect is disabled, which reports failed.
        effect.hasControl = true; effect.enabled = false; effect.listener!!()
        control.close()
        assertEquals(listOf("active", "lost", "failed"), states)
        // Closing closes the effect and removes its listener.
        assertTrue(effect.closed && effect.listener == null)
    }

    @Test
    fun reportsUnavailableAndFailedStarts() {
        EchoControl({ null }, report)
        // A factory that throws reports failed.
        EchoControl({ error("no session") }, report)
        val refusing = FakeEffect(enableFails = true)
        EchoControl({ refusing }, report)
        assertEquals(listOf("unavailable", "failed", "failed"), states)
        // An effect whose enable throws is still closed.
        assertTrue(refusing.closed)
    }
}
