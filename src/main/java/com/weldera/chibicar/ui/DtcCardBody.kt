/*
 * Renders the body of one trouble-code card: a bold severity heading over a summary line made from
 * the code and, when the code base knows it, its title. The text colour comes from the caller. The
 * code base is read through a State, so the summary recomposes when that base changes.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.obd.DtcSeverity

class DtcCardBody(
    private val lang: String,
    private val severity: DtcSeverity,
    private val fg: Color,
    private val dtc: Dtc,
    private val baseState: State<DtcBase>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp)
        ) {
            // The key is "sev_" plus the enum name, so YELLOW looks up "sev_YELLOW". Only the
            // first character of the result is uppercased.
            Text(
                text = L.t(lang, "sev_${severity.name}").replaceFirstChar { it.uppercase() },
                fontSize = 26.sp,
                color = fg,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp
            )
            // Code followed by the known title, if the base has one
            val info = baseState.value.find(dtc.code)
            // The "c" argument is the bare code when find returns null, and otherwise the code, an
            // em dash and the title in the current language.
            Text(
                text = L.t(
                    lang,
                    "dtc_summary",
                    "c" to (dtc.code + (info?.let { " \u2014 " + it.text(lang).title } ?: ""))
                ),
                color = fg,
                fontSize = 15.sp
            )
        }
    }
}
