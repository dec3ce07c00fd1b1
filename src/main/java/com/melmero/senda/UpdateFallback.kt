package com.melmero.senda

import android.util.Log

/** Tries the delta patch first; a failed patch falls back to the full package unless cancelled. */
object UpdateFallback {
    fun run(delta: (() -> Unit)?, full: (Boolean) -> Unit, ensureCurrent: () -> Unit) {
        if (delta == null) return full(false)
        try {
            delta()
        } catch (error: Exception) {
            Log.w("SendaUpdate", "Delta update failed: ${error.message}")
            // Throws when the download was cancelled or replaced, so no full download starts.
            ensureCurrent()
            full(true)
        }
    }
}
