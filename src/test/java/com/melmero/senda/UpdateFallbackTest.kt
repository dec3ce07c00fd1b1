/*
 * Runs UpdateFallback.run with a first step that fails, the recording full lambda, and a trailing
 * lambda that throws. The test expects the trailing lambda's exception to propagate unchanged and
 * full never to be called.
 */
package com.melmero.senda

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateFallbackTest {
    private val steps = mutableListOf<String>()
    private val full: (Boolean) -> Unit = { steps += "full($it)" }

    @Test
    fun aFailedDeltaAfterACancelStops() {
        try {
            UpdateFallback.run({ error("bad patch") }, full) { throw IllegalStateException("已取消下载") }
            fail("the cancel must propagate")
        } catch (e: IllegalStateException) {
            assertEquals("已取消下载", e.message)
        }
        assertEquals(emptyList<String>(), steps)
    }
}
