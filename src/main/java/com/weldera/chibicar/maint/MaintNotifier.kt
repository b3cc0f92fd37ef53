package com.weldera.chibicar.maint

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.MainActivity
import com.weldera.chibicar.R
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.ui.L
import java.time.LocalDate

/**
 * Turn due maintenance into a single status-bar notification.
 *
 * Called by MaintReceiver. Per item it notifies only once per MaintNotifyRule.REPEAT_DAYS
 * for the *same* status; the picked items are marked so the change is persisted through the graph.
 *
 * Best-effort: maintenance feature off, no POST_NOTIFICATIONS permission or notifications
 * off -> silently nothing. A failure while posting never crashes the app.
 */
object MaintNotifier {

    private const val CHANNEL = "maintenance"
    /**
     * A fixed id makes each run replace the previous notification instead of adding another.
     */
    private const val ID = 1002

    /**
     * Custom items show their own title; every other kind is looked up as the text key
     * "mk_<kind>".
     */
    fun title(lang: String, i: MaintenanceItem) =
        if (i.kind == "custom") i.title else L.t(lang, "mk_${i.kind}")

    fun check(c: Context, g: AppGraph) {
        if (!g.features().on(Feature.MAINTENANCE)) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // These early returns come before marking, so the same items are picked again on the next
        // run.
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return

        val today = LocalDate.now()
        val cars = g.turo.real.data.value.cars
        // Due items of the profile's own vehicle first, then of every fleet car.
        val due = MaintNotifyRule.pick(g.maint.value, g.profile.id, today) +
                  cars.flatMap { MaintNotifyRule.pick(g.maint.value, it.id, today) }
        // With nothing due, no channel is created and nothing is marked.
        if (due.isEmpty()) return

        val lang = g.settings.value.lang
        // Creating the channel again on every run is harmless and keeps its name in the current
        // language.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, L.t(lang, "ntf_channel_maint"),
                NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Prefix each line with the name of the fleet car it belongs to, if any.
        val text = due.joinToString("\n") { (i, r) ->
            val carPrefix = cars.firstOrNull { it.id == i.vehicleId }?.let { "${it.name} \u00b7 " } ?: ""
            "$carPrefix${title(lang, i)}: ${L.t(lang, "ms_${r.status.name}")}"
        }
        // Request code 3 keeps this intent apart from the alarm intent, which uses 4.
        val pi = PendingIntent.getActivity(
            c, 3, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_car)
            .setContentTitle(L.t(lang, "ntf_maint_title"))
            .setContentText(text.substringBefore('\n'))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching { nm.notify(ID, n) }   // must not crash

        // Items are marked even when posting failed, so a lost notification is not retried for
        // REPEAT_DAYS.
        g.updateMaint { MaintNotifyRule.mark(it, due, today) }
    }

    /** Schedules an inexact daily check, first run about 12 hours from now. */
    fun schedule(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            c, 4, Intent(c, MaintReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        runCatching {
            // RTC does not wake the device, so a check can run late. The first run is 12 ×
            // 3,600,000 ms = 12 h from now, then one run every 24 h.
            am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 12 * 3600_000L, 24 * 3600_000L, pi)
        }
    }
}
