/*
 * Launches RadioLauncher.PKG via its launch intent with FLAG_ACTIVITY_NEW_TASK, returning false
 * when none exists or a step throws.
 */
package com.weldera.chibicar.ui

import android.content.Context
import android.content.Intent

/**
 * Быстрый запуск ChibiRadio через его launch-intent.
 */
object RadioStart {
    fun open(c: Context): Boolean {
        return RadioLauncher.launch(
            find = { c.packageManager.getLaunchIntentForPackage(it) },
            start = { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
        )
    }
}
