package com.weldera.chibicar.telemetry

import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Drives the anonymous reporter from session state.
 *
 * Samples the live session while connected, keeps **at most one round in flight**
 * so a network error retries the same payload without risking a duplicate, and
 * remembers the consented VIN locally so it is only sent once.
 */
internal class TelemetryRunner(
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val state: StateFlow<SessionState>,
    private val profile: () -> VehicleProfile,
    private val consent: () -> Consent,
    private val client: TelemetryClient,
    private val vault: VinVault,
    private val rental: (String?) -> Boolean = { false },
) {
    private var pending: TelemetrySnapshot? = null
    private var pendingVin: String? = null
    private var live = LiveSummary()

    private var savedVin: String? = null
    private var forgotten: String? = null
    private var vinPending: Boolean? = null
    private var busy = false

    fun start(): Job =
        scope.launch {
            // Restarts whenever the session switches between alive and not alive.
            state.map { alive(it) }.distinctUntilChanged().collectLatest { up ->
                if (up) {
                    // A fresh summary for each alive stretch, sampled once a second.
                    live = LiveSummary()
                    var sampled = 0
                    while (true) {
                        val s = state.value
                        if (alive(s) && s.conn == ConnState.CONNECTED && consent().accepted) {
                            sample(s)
                            // Counts only seconds spent connected with consent, so the first kick
                            // comes at 120 samples and then at 180, 240 and so on, once a minute.
                            if (sampled >= SETTLE_SEC && (sampled - SETTLE_SEC) % RETRY_SEC == 0) {
                                kick()
                            }
                            sampled++
                        }
                        delay(1_000L)
                    }
                } else {
                    // While not alive, queued data is flushed every five minutes; collectLatest
                    // cancels this loop when the state flips.
                    while (true) {
                        kick()
                        delay(IDLE_MS)
                    }
                }
            }
        }

    private fun alive(s: SessionState): Boolean = !s.demo && s.everConnected && s.conn != ConnState.IDLE && s.conn != ConnState.FAILED

    private fun sample(s: SessionState) {
        val vin = s.vin?.vin
        if (rental(vin)) {
            pending = null
            live = LiveSummary()
            // forgotten keeps the vault clear to once per rental VIN.
            if (vin != null && vin != forgotten) forget(vin)
            return
        }
        live.feed(s.values)
        val snap = TelemetrySnapshot.of(s, profile(), live) ?: return
        pending = snap
        pendingVin = vin
        val u = s.vin ?: return
        val v = u.vin
        // savedVin keeps the vault write to once per VIN instead of once per sample.
        if (consent().vin && v != savedVin) {
            savedVin = v
            scope.launch {
                vinPending =
                    withContext(io) {
                        if (!consent().vin) {
                            false
                        } else {
                            val held = vault.load()
                            (if (held?.vin == v) !held.sent else vault.save(VinRecord(v, false)))
                        }
                    }
            }
        }
    }

    /** Drops the VIN held locally for a rental car. */
    private fun forget(vin: String) {
        forgotten = vin
        savedVin = null
        scope.launch {
            withContext(io) {
                if (vault.load()?.vin.equals(vin, ignoreCase = true)) vault.clear()
            }
        }
    }

    /**
     * Send anything queued: the latest snapshot first, then the VIN. At most one
     * round in flight, so a failed send (payload kept) re-sends on the next tick
     * and two rounds can never race.
     */
    fun kick() {
        if (busy || !consent().accepted) return
        // A rental VIN drops the queued snapshot before anything is sent.
        pendingVin?.let { if (rental(it)) pending = null }
        val snap = pending
        // Only a known false stops the VIN step; null still lets a round check the vault.
        val vin = consent().vin && vinPending != false
        if (snap == null && !vin) return
        // Set before launching and cleared in finally, so a failed or cancelled round never blocks
        // later kicks.
        busy = true
        scope.launch {
            try {
                val sent = withContext(io) { snap != null && client.report(snap) == TelemetryClient.Result.SENT }
                // Identity check: a newer snapshot sampled while this one was in flight stays
                // queued instead of being dropped.
                if (sent && pending === snap) pending = null
                // A null result (VIN consent off) leaves vinPending as it was.
                if (vin) withContext(io) { sendVin() }?.let { vinPending = it }
            } finally {
                busy = false
            }
        }
    }

    /**
     * Ship the consented VIN; null when there's nothing to decide (consent off),
     * true while it is still unsent.
     */
    private fun sendVin(): Boolean? {
        if (!consent().vin) return null
        val held = vault.load() ?: return false
        // A rental VIN is cleared from the vault, never sent.
        if (rental(held.vin)) {
            vault.clear()
            return false
        }
        if (held.sent) return false
        if (client.vin(held.vin) != TelemetryClient.Result.SENT) return true
        // Consent is checked again after the network call so a switch-off during the send doesn't
        // write the VIN back after it was cleared.
        if (!consent().vin) return null
        vault.save(VinRecord(held.vin, true))
        return false
    }

    /** Turning the VIN switch off forgets it locally and stops any reuse. */
    fun vinOff() {
        savedVin = null
        vinPending = null
        scope.launch { withContext(io) { if (!consent().vin) vault.clear() } }
    }

    companion object {
        const val IDLE_MS = 300_000L

        // Settle before a link's first send, then re-kick every RETRY_SEC seconds.
        const val SETTLE_SEC = 120
        const val RETRY_SEC = 60
    }
}
