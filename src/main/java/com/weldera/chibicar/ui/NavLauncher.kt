package com.weldera.chibicar.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.weldera.chibicar.dash.NavApp

/**
 * Открытие внешнего навигационного приложения через его launch-intent.
 */
object NavLauncher {
    /** Есть ли у пакета launch-intent. */
    fun installed(c: Context, pkg: String): Boolean =
        c.packageManager.getLaunchIntentForPackage(pkg) != null

    /** `true` if the app launched; `false` if not installed or refused. */
    fun open(c: Context, app: NavApp): Boolean {
        // No launch intent means the package is missing or has no launcher activity; nothing is
        // started.
        val intent = c.packageManager.getLaunchIntentForPackage(app.pkg) ?: return false
        // NEW_TASK lets a non-Activity context start it. LAUNCH_ADJACENT asks for the app to open
        // beside this one in multi-window.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
        return try { c.startActivity(intent); true }
        catch (_: ActivityNotFoundException) { false }
        catch (_: SecurityException) { false }
    }
}
