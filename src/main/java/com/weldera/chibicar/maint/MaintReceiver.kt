package com.weldera.chibicar.maint

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.weldera.chibicar.ChibiCarApp

/** Alarm target: runs the maintenance check in the background. The check itself does
 * nothing when the maintenance feature is not enabled. */
class MaintReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The application context is passed because the check outlives nothing but this call. It
        // runs synchronously inside onReceive.
        MaintNotifier.check(context.applicationContext, ChibiCarApp.graph(context))
    }
}
