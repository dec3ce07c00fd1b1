/*
 * Builds an EchoControl for one audio session from two lambdas: a factory that returns the
 * platform echo-cancel effect wrapped as an EchoEffect, or null when the device has none, and a
 * reporter that logs each state before forwarding it to report.
 */
package com.melmero.senda

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.util.Log

/** Platform adapter over Android AcousticEchoCanceler. */
object AndroidEchoCanceler {
    fun attach(sessionId: Int, report: (String, String) -> Unit): EchoControl =
        EchoControl({
            if (!AcousticEchoCanceler.isAvailable()) return@EchoControl null
            // create can still return null after isAvailable is true, so both checks end in the
            // same null result.
            val effect = AcousticEchoCanceler.create(sessionId) ?: return@EchoControl null
            Log.i("SendaAudio", "AEC session=$sessionId implementation=${effect.descriptor.name}")
            object : EchoEffect {
                override val enabled get() = effect.enabled
                override val hasControl get() = effect.hasControl()
                override fun enable() {
                    // Any status other than SUCCESS becomes an exception rather than a silently
                    // ignored code.
                    if (effect.setEnabled(true) != AudioEffect.SUCCESS) throw IllegalStateException("AEC enable failed")
                }
                override fun onChange(listener: (() -> Unit)?) {
                    effect.setEnableStatusListener(listener?.let { AudioEffect.OnEnableStatusChangeListener { _, _ -> it() } })
                    effect.setControlStatusListener(listener?.let { AudioEffect.OnControlStatusChangeListener { _, _ -> it() } })
                }
                override fun close() { effect.release() }
            }
        }, { state, detail ->
            Log.i("SendaAudio", "AEC session=$sessionId state=$state")
            report(state, detail)
        })
}
