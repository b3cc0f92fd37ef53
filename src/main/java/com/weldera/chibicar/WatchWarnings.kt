package com.weldera.chibicar

import com.weldera.chibicar.dash.SignalResolver
import com.weldera.chibicar.obd.DtcSeverity
import com.weldera.chibicar.obd.DtcUrgency
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.session.ConnState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** (Re)start the pre-failure warning monitor whenever the link state changes: it is reset and the
 * warnings cleared, then while connected the live snapshot is fed every 500 ms, the warnings are
 * re-evaluated and the odometer reading is offered. */
internal suspend fun AppGraph.watchWarnings() =
    session.state.map { it.conn == ConnState.CONNECTED }.distinctUntilChanged().collectLatest { connected ->
        monitor.reset()
        // collectLatest cancels the previous loop on every link change, so the monitor and list
        // are cleared before any new evaluation starts.
        _warnings.value = emptyList()
        while (connected) {
            // The flow only carries the connected flag, so the full snapshot is re-read on each
            // tick.
            val s = session.state.value
            // Warnings are only computed while the pre-failure feature is on; otherwise any left over are cleared.
            if (features().on(Feature.PREFAILURE)) {
                val profile = this.profile
                val values = SignalResolver.values(s, profile)
                val now = System.currentTimeMillis()
                monitor.feed(now, values)
                // Only a DEFINITE (red) fault code is passed on to the evaluation.
                val definite = DtcUrgency.worst(s.dtcs, _dtcBase.value, s.mil?.milOn)
                    ?.takeIf { it.second == DtcSeverity.RED }?.first?.code
                _warnings.value = monitor.evaluate(
                    profile.dash, values, SignalResolver.running(values), _settings.value.thresholds,
                    s.mil?.milOn, definite,
                )
            } else if (_warnings.value.isNotEmpty()) {
                // Written only when non-empty, so an already empty list is not re-emitted every
                // tick.
                _warnings.value = emptyList()
            }
            // Demo snapshots never offer an odometer reading.
            if (!s.demo) {
                s.odometerKm?.let { offerOdometer(it) }
            }
            // This suspension point is where collectLatest can cancel the loop.
            delay(500)
        }
    }
