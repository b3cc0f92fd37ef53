package com.weldera.chibicar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState

// Header row: connection dot, title and status line, state of health, demo badge and voltage.
@Composable
fun HomeHeader(
    st: SessionState, s: AppSettings, title: String, c: HomeColors,
    status: String, soh: Soh.Value?
) {
    val lang = s.lang
    // Online needs both a connection and an awake car, so a connected but sleeping car counts as
    // offline here.
    val online = st.conn == ConnState.CONNECTED && !st.carAsleep
    // Green only when online; any other state besides idle and failed, including a sleeping car,
    // gets amber.
    val (dot, rowBg) = when (st.conn) {
        ConnState.IDLE -> c.dim to c.tile
        ConnState.FAILED -> C.Red to Color(0xFF3A1416)
        else -> if (online) Color(0xFF3FD46B) to Color(0xFF142E20)
        else C.Amber to Color(0xFF33290F)
    }
    // Only connected states get a translated status line; every other state shows the status
    // passed in.
    val statusKey = when {
        online -> "home_link_ok"
        st.conn == ConnState.CONNECTED -> "home_asleep"
        else -> null
    }
    // Falls back to the given status when there is no key or no translation.
    val statusText = statusKey?.let { L.t(lang, it) } ?: status
    Row(
        modifier = Modifier.fillMaxWidth().background(rowBg).padding(horizontal = 12.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(dot, CircleShape))
        Spacer(Modifier.width(10.dp))
        // The weighted column takes the leftover width, so the readings stay pinned to the right
        // edge.
        Column(Modifier.weight(1f)) {
            FitText(title, 15.sp, color = c.fg, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start)
            FitText(statusText, 11.sp, color = if (online) Color(0xFF86C79B) else c.dim, textAlign = TextAlign.Start)
        }
        Spacer(Modifier.width(8.dp))
        // Without a state-of-health value the reading is left out entirely.
        soh?.let {
            // The trailing two spaces keep this reading apart from the badge or voltage after it.
            Text(
                L.t(lang, "soh_short", "v" to Units.fmt(it.percent, 0)) + "  ",
                color = c.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1,
            )
        }
        if (st.demo) {
            Badge(L.t(lang, "demo_badge"), C.Amber, Color.Black)
        }
        st.voltage?.let {
            // Languages other than English show a decimal comma.
            val v = Units.fmt(it, 1).let { s -> if (lang != "en") s.replace('.', ',') else s }
            Text("  $v ${L.t(lang, "u_v")}", color = c.fg,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
                softWrap = false, maxLines = 1)
        }
    }
}
