package com.weldera.chibicar.ui

import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.ConnectDiagnosis
import com.weldera.chibicar.session.Party
import com.weldera.chibicar.session.SessionState

/**
 * The wizard card's action row: the buttons that fit the current diagnosis and connection
 * state, laid out in a flow row so long labels wrap.
 */
internal class WizardActions(
    private val d: ConnectDiagnosis,
    private val ctx: Context,
    private val onAllow: () -> Unit,
    private val st: SessionState,
    private val onRecheck: () -> Unit,
    private val onRetry: () -> Unit,
    private val onLog: () -> Unit,
    private val lang: String,
) {
    /**
     * Only the first matching branch of this chain shows a button. Retry and Log are decided
     * separately and can appear beside it.
     */
    @Suppress("ComplexCondition")
    @Composable
    fun FlowRowScope.Content() {
        // → System Bluetooth settings — only when the adapter is off.
        if (d.code == "bt_off") {
            // remember keeps one lambda per ctx, so onClick stays the same object across
            // recompositions.
            val openBt = remember(ctx) { { openSettings(ctx, Settings.ACTION_BLUETOOTH_SETTINGS) } }
            Button(onClick = openBt) { Text(S.bluetoothOffAction(lang)) }
        } else if (d.text == "perm_bt_loc") {
            // → Location settings.
            val openLoc = remember(ctx) { { openSettings(ctx, Settings.ACTION_LOCATION_SOURCE_SETTINGS) } }
            // This branch tests text, not code, and comes before the perm_bt branch. A diagnosis
            // with text perm_bt_loc gets Location settings here even if its code is perm_bt.
            Button(onClick = openLoc) { Text(S.locationPermAction(lang)) }
        } else if (d.code == "perm_bt") {
            // Bluetooth permission: the grant request, plus the app's details page in system
            // settings.
            Button(onClick = onAllow) { Text(S.permBtAllowAction(lang)) }
            val openPerm = remember(ctx) {
                {
                    // The package URI opens this app's own details page in system settings.
                    openSettings(
                        ctx,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", ctx.packageName, null),
                    )
                }
            }
            OutlinedButton(onClick = openPerm) { Text(S.permBtSettingsAction(lang)) }
        } else if (d.party == Party.CAR && st.conn == ConnState.CONNECTED) {
            // → Recheck my car, while connected and the car is the party at fault.
            Button(onClick = onRecheck) { Text(S.recheckAction(lang)) }
        } else if (d.code == "no_adapter") {
            // → Open system Bluetooth settings (no adapter at all).
            val openNoAdapter = remember(ctx) { { openSettings(ctx, Settings.ACTION_BLUETOOTH_SETTINGS) } }
            OutlinedButton(onClick = openNoAdapter) { Text(S.noAdapterAction(lang)) }
        }
        // → Retry. Hidden while the Bluetooth permission is missing, unless it is the location
        // case.
        if ((d.party == Party.APP || (d.party == Party.NONE && st.conn == ConnState.IDLE) ||
                (d.problem && (st.conn == ConnState.IDLE || st.conn == ConnState.FAILED))) &&
            (d.code != "perm_bt" || d.text == "perm_bt_loc")
        ) {
            // In the location case Retry stays visible even when the code is perm_bt.
            OutlinedButton(onClick = onRetry) { Text(S.retryAction(lang)) }
        }
        // Technical log, whenever the connection is not idle.
        if (st.conn != ConnState.IDLE) {
            OutlinedButton(onClick = onLog) { Text(S.logAction(lang)) }
        }
    }
}

/** The wizard's action labels. */
private object S {
    fun bluetoothOffAction(lang: String) = L.t(lang, "wz_bt_settings")
    fun locationPermAction(lang: String) = L.t(lang, "wz_loc_settings")
    fun permBtAllowAction(lang: String) = L.t(lang, "wz_allow")
    fun permBtSettingsAction(lang: String) = L.t(lang, "wz_app_settings")
    fun recheckAction(lang: String) = L.t(lang, "wz_recheck")
    fun noAdapterAction(lang: String) = L.t(lang, "wz_bt_settings")
    fun retryAction(lang: String) = L.t(lang, "wz_retry")
    fun logAction(lang: String) = L.t(lang, "nav_log")
}
