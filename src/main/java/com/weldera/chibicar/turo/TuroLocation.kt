package com.weldera.chibicar.turo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

// Fetches a single location, for stamping onto a photo.
object TuroLocation {

    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Either permission is enough; coarse alone still allows the network provider.
     */
    fun granted(c: Context) = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * This applies per provider, so with fused, GPS and network all enabled and no recent
     * fallback, a call can wait 24 s.
     */
    private const val TIMEOUT_MS = 8000L

    // Last known fixes older than this are not used.
    private const val FRESH_MS = 2L * 60 * 1000

    // Asks each enabled provider for a current fix, waiting up to TIMEOUT_MS
    // on each. If none answers, the newest recent last known fix is returned.
    @SuppressLint("MissingPermission")
    suspend fun once(c: Context): Location? {
        if (!granted(c)) return null
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // GPS is only asked when fine location is granted.
        val precise = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        // Only providers that are switched on get asked.
        val usable = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else null,
            if (precise) LocationManager.GPS_PROVIDER else null,
            LocationManager.NETWORK_PROVIDER
        ).filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }

        // Last known fixes from the last FRESH_MS, the fallback when no
        // provider returns a current fix.
        val recent = usable.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000 in 0..FRESH_MS }

        // Once a recent last known fix exists, no further provider is asked.
        for (provider in usable) {
            // The first current fix is returned at once. A timeout, an error or a null answer
            // moves on instead.
            return runCatching {
                withTimeoutOrNull(TIMEOUT_MS) {
                    suspendCancellableCoroutine { k ->
                        val signal = CancellationSignal()
                        // A timeout cancels the coroutine, which in turn cancels the pending
                        // request.
                        k.invokeOnCancellation { signal.cancel() }
                        // An answer arriving after cancellation is dropped by the isActive check.
                        LocationManagerCompat.getCurrentLocation(
                            lm, provider, signal, ContextCompat.getMainExecutor(c)
                        ) { if (k.isActive) k.resume(it) }
                    }
                }
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull() ?: if (recent.isNotEmpty()) break else continue
        }

        // Null when no provider gave a current fix and nothing recent was known.
        return recent.maxByOrNull { it.elapsedRealtimeNanos }
    }
}
