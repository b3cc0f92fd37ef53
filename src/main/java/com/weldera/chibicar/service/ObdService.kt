/*
 * A foreground service of type connectedDevice. Each start command rebuilds the notification
 * channel and a notification naming the current adapter, then enters the foreground. A single
 * watcher coroutine on the app graph's scope waits for the session to reach IDLE or FAILED and
 * then stops the service. onDestroy cancels that watcher. Callers go through start(), which skips
 * starting on API 34+ when BLUETOOTH_CONNECT is not granted.
 */
package com.weldera.chibicar.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.weldera.chibicar.ChibiCarApp
import com.weldera.chibicar.MainActivity
import com.weldera.chibicar.R
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.ui.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Foreground service (type connectedDevice) that keeps the OBD session running while the app is
 * in the background. It stops itself once the session ends (IDLE or FAILED).
 */
class ObdService : Service() {

    /**
     * Non-null while the watcher runs; it is reset in onDestroy.
     */
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val g = ChibiCarApp.graph(this)
        val lang = g.settings.value.lang
        // This runs on every start. Android keeps an existing channel with the same id and may
        // only update its name, here localized to the current language.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, L.t(lang, "ntf_channel_obd"), NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE is required on newer Android versions; SINGLE_TOP reuses the activity
        // when it is already on top instead of stacking a new one.
        val pi = PendingIntent.getActivity(
            this, 5, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The adapter name is read once per start command; later state changes do not update this
        // notification.
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_car)
            .setContentTitle(L.t(lang, "ntf_title", "n" to g.session.state.value.adapterName))
            .setContentText(L.t(lang, "ntf_text"))
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
        // Called on every start command, so each startForegroundService call is followed by the
        // required foreground promotion.
        ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // One watcher per service, however often start() is called.
        if (watch == null) watch = g.scope.launch {
            // StateFlow.first checks the current value too, so a session already IDLE or FAILED
            // stops the service at once.
            g.session.state.first { it.conn == ConnState.IDLE || it.conn == ConnState.FAILED }
            stopSelf()
        }
        // After the process is killed the service is not recreated; a new start() is needed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling stops a pending stopSelf from reaching a destroyed service.
        watch?.cancel(); watch = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "obd"
        private const val ID = 1001

        /**
         * Android 14+ refuses a connectedDevice service without the Bluetooth permission; then
         * background work stays off (the "bg_off" case) instead of crashing.
         */
        fun start(c: Context) {
            // Below API 34 the service starts without this permission check.
            if (Build.VERSION.SDK_INT >= 34 &&
                ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) return
            ContextCompat.startForegroundService(c, Intent(c, ObdService::class.java))
        }
    }
}
