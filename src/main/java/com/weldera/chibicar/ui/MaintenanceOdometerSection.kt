/*
 * Shows the stored odometer reading or a notice that there is none, and offers to accept or reject
 * a pending reading that differs from it. Accept and reject go through the app graph, and the set
 * button only raises askOdoState, so any input dialog belongs to whoever reads that flag.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.maint.Odometer
import com.weldera.chibicar.session.SessionState

@Composable
internal fun MaintenanceOdometerSection(odometer: Odometer?, settings: AppSettings, lang: String, sessionState: SessionState, oddState: State<Double?>, graph: AppGraph, askOdoState: MutableState<Boolean>) {
    if (odometer != null) {
        // Only the source "obd" is labelled as a car reading; any other source string is shown as
        // user-entered.
        Text("${distText(odometer.km, settings)} · ${odometer.date} · ${L.t(lang, if (odometer.source == "obd") "m_src_obd" else "m_src_user")}", fontWeight = FontWeight.SemiBold)
    } else {
        // odoSupported is a nullable Boolean: only an explicit false shows "car_odo_na", while
        // null or true shows "m_odo_none".
        Text(L.t(lang, if (sessionState.odoSupported == false) "car_odo_na" else "m_odo_none"))
    }
    // A reading from the car that differs from the stored one can be accepted or rejected
    oddState.value?.let { odd ->
        Warning(L.t(lang, "m_odd", "v" to distText(odd, settings)))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The pending value is stored with source "obd", so afterwards the line above labels
            // it as a car reading.
            Button(onClick = { graph.setOdometer(odd, "obd") }) { Text(L.t(lang, "m_accept")) }
            OutlinedButton(onClick = { graph.rejectOdometer() }) { Text(L.t(lang, "m_reject")) }
        }
    }
    OutlinedButton(onClick = { askOdoState.value = true }) { Text(L.t(lang, "m_odo_set")) }
}
