package com.weldera.chibicar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a large tappable tile with an icon, a label, an optional hint and a badge.
// The tile turns to the error colours when count is above zero.
@Composable
private fun BigButton(
    b: HomeButton,
    label: String,
    hint: String?,
    count: Int,
    c: HomeColors,
    modifier: Modifier,
    row: Boolean,
    k: Float,
    onClick: () -> Unit,
) {
    // Only a positive count switches to error colours; zero or a negative count keeps the normal
    // ones.
    val err = count > 0
    val fg = if (err) c.errFg else c.fg
    val badge = HomeRules.badgeText(count)
    val tint = if (err) c.errFg else c.accent
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { role = Role.Button },
        shape = RoundedCornerShape(16.dp),
        color = if (err) c.err else c.tile,
        border = BorderStroke(1.dp, if (err) c.errLine else c.line),
    ) {
        // Row puts the icon, text and mark side by side; otherwise they stack in a centred column.
        if (row) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon and text sizes scale with k; at k = 1.5 this icon is 33 dp and the label 24
                // sp.
                MenuIcon(b.name, tint, Modifier.size(22.dp * k))
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp, end = 4.dp),
                ) {
                    FitText(label, (16 * k).sp, fg, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start)
                    if (hint != null) {
                        // The hint follows the error state so it stays readable on the error
                        // background.
                        FitText(hint, (11 * k).sp, if (err) c.errFg else c.dim, textAlign = TextAlign.Start)
                    }
                }
                bigButtonMark(badge, c)
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MenuIcon(b.name, tint, Modifier.size(24.dp * k))
                    // The spacer is added only with a badge, so a tile without one keeps its icon
                    // centred with no trailing gap.
                    if (badge != null) {
                        Spacer(Modifier.width(8.dp))
                        bigButtonMark(badge, c)
                    }
                }
                FitText(label, (17 * k).sp, fg, Modifier.padding(top = 2.dp), FontWeight.Bold)
                if (hint != null) {
                    FitText(hint, (11 * k).sp, if (err) c.errFg else c.dim)
                }
            }
        }
    }
}
