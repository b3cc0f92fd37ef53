/*
 * Renders the head of the maintenance screen for one vehicle profile: an add button, then a
 * localized title and hint. The button saves nothing; it only writes a new item into editState, so
 * any editing is left to whoever observes that state.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldera.chibicar.maint.MaintenanceItem
import com.weldera.chibicar.profile.VehicleProfile

@Composable
internal fun MaintenanceHeaderItem(lang: String, profile: VehicleProfile, editState: MutableState<MaintenanceItem?>) {
    // FlowRow wraps its children onto further lines when space runs out, keeping an 8dp gap
    // between them.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opens the editor with a fresh user-defined item
        Button(onClick = { editState.value = MaintenanceItem(id = "${profile.id}:u${System.currentTimeMillis()}", vehicleId = profile.id, kind = "custom", source = "user") }) { Text(L.t(lang, "m_add")) }
    }
    // The title shows the section label and the profile title in the same language, joined by " ·
    // ".
    Text(L.t(lang, "nav_maint") + " · " + profile.title.get(lang), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Text(L.t(lang, "m_hint"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}
