package com.weldera.chibicar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState

@Composable
private fun bigButtonMark(badge: String?, colors: HomeColors) {
    // A null badge draws nothing and takes up no space in the parent.
    if (badge != null) {
        // RoundedCornerShape(50) means 50 percent of the size, which gives a pill whatever the
        // badge width.
        Surface(shape = RoundedCornerShape(50), color = colors.badge) {
            Text(
                badge,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
            )
        }
    }
}

// ----- Connect ----------------------------------------------------------

@Composable
fun ConnectPanel(
    st: SessionState,
    lang: String,
    dark: Boolean,
    status: String,
    onWhy: () -> Unit,
    onConnect: () -> Unit,
) {
    // Keyed on dark, so colors are rebuilt only when the theme flag changes and a theme switch
    // still takes effect.
    val colors = remember(dark) { HomeColors(dark) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The role is set explicitly so accessibility services announce this surface as a button.
        Surface(
            onClick = onConnect,
            modifier = Modifier.fillMaxWidth().semantics { role = Role.Button },
            shape = RoundedCornerShape(20.dp),
            color = colors.accent,
        ) {
            // The 84 dp minimum keeps the main tap target tall even with a short label.
            Row(
                Modifier.heightIn(min = 84.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MenuIcon("CONNECT", Color.White, Modifier.size(34.dp))
                // weight(1f) gives the label all the width left after the 34 dp icon.
                FitText(
                    L.t(lang, "home_connect"),
                    22.sp,
                    Color.White,
                    Modifier.weight(1f).padding(start = 12.dp),
                    FontWeight.Bold,
                )
            }
        }
        // The status line and the help button appear only after a failed connect. In every other
        // state the panel shows just the connect button.
        if (st.conn == ConnState.FAILED) {
            Text(status, color = colors.errFg, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp))
            Surface(
                onClick = onWhy,
                modifier = Modifier.padding(top = 10.dp).semantics { role = Role.Button },
                shape = RoundedCornerShape(14.dp),
                color = colors.tile,
                border = BorderStroke(1.dp, colors.line),
            ) {
                Text(
                    L.t(lang, "wz_title"),
                    color = colors.fg,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                )
            }
        }
    }
}
