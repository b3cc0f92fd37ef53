/*
 * Shows the controls above the trouble-code list: a warning for each blocking condition, the lamp
 * status, a Read button, a Clear button and a busy spinner. Read calls the session directly, while
 * Clear only raises askState for whoever observes it.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.SessionState

// ── Read / Clear ──
class DtcStatusItem(
    private val profile: VehicleProfile,
    private val lang: String,
    private val connected: Boolean,
    private val locked: Boolean,
    private val state: SessionState,
    private val model: AppViewModel,
    private val canClear: Boolean,
    private val askState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The three warnings are separate checks, so a disconnected, locked session with DTC
        // support off shows all three.
        if (!profile.standardDtc) Warning(
            L.t(lang, "dtc_profile_off")
        )
        if (!connected) Warning(L.t(lang, "need_connection"))
        if (locked) Warning(L.t(lang, "locked_moving"))
        val mil = state.mil
        // Nothing appears until the session has a lamp reading. With the lamp on, the code count
        // is passed as "n" and the text is amber; otherwise it is green.
        if (mil != null) Text(
            text = if (mil.milOn)
                L.t(lang, "mil_on", "n" to mil.dtcCount)
            else L.t(lang, "mil_off"),
            color = if (mil.milOn) C.Amber else C.Green,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Read needs all four conditions. For example, if the app is connected with standard
            // DTC support and is not locked, but dtcBusy is true, the button stays disabled while
            // dtcBusy holds.
            Button(
                onClick = {
                    model.session.readDtc()
                },
                enabled = connected && profile.standardDtc && !state.dtcBusy && !locked
            ) { DtcReadButtonText(lang)(this) }
            // Clear does not call the session. It only sets askState to true, and its enabled flag
            // comes solely from canClear, not from the checks used for Read.
            OutlinedButton(
                onClick = {
                    askState.value = true
                },
                enabled = canClear,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
            ) { DtcClearButtonText(lang)(this) }
            // The 20 dp spinner sits beside the buttons for as long as dtcBusy is true.
            if (state.dtcBusy) CircularProgressIndicator(
                modifier = Modifier
                    .height(20.dp)
                    .width(20.dp)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = L.t(lang, "dtc_tr_note"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
