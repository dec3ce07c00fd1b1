package com.melmero.senda

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

/** Single default-ringtone owner for inbound Senda calls; a start while
 * already playing is ignored. */
object CallRinger {
    private var ringtone: Ringtone? = null

    @Synchronized fun start(context: Context) {
        // A ringtone that has stopped on its own is replaced by a fresh one.
        if (ringtone?.isPlaying == true) return
        ringtone = RingtoneManager.getRingtone(context.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        // Looping needs API 28. Earlier versions play the ringtone once.
        if (Build.VERSION.SDK_INT >= 28) ringtone?.isLooping = true
        ringtone?.play()
    }

    @Synchronized fun stop() {
        ringtone?.stop()
        // Clearing the reference makes the next start fetch a new ringtone.
        ringtone = null
    }
}
