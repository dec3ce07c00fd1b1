package com.melmero.senda

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Decline on the incoming-call notification: the service ends the call. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("call_id") ?: return
        context.startService(
            Intent(context, CallMonitorService::class.java).setAction(CallMonitorService.END).putExtra("call_id", id)
        )
    }
}
