package com.weldera.chibicar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A header bar with a back control, a title and an optional subtitle.
@Composable
fun BackHeader(
    title: String,
    subtitle: String?,
    background: Color,
    contentColor: Color,
    subtitleColor: Color,
    back: String,
    onBack: () -> Unit,
) {
    // `heightIn(min)` lets the bar grow taller than 56dp when the title and subtitle need more
    // room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .heightIn(min = 56.dp)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 56dp box is the touch target around a 20dp glyph. The glyph has no text, so `back`
        // is the only label screen readers get.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = back },
            contentAlignment = Alignment.Center,
        ) {
            // Left-pointing chevron
            Canvas(modifier = Modifier.size(20.dp)) {
                // Points are fractions of the canvas, so the chevron scales with it. At a 20 by 20
                // px canvas it runs (13, 2.4) to (5.6, 10) to (13, 17.6), with its tip at the
                // left.
                val arrow = Path().apply {
                    moveTo(size.width * 0.65f, size.height * 0.12f)
                    lineTo(size.width * 0.28f, size.height / 2f)
                    lineTo(size.width * 0.65f, size.height * 0.88f)
                }
                // The stroke width is given in dp and converted to px, so the line keeps its
                // thickness across screen densities.
                drawPath(
                    arrow,
                    color = contentColor,
                    style = Stroke(width = 2.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
        // `weight(1f)` gives the text whatever width is left after the 56dp control and the 12dp
        // end padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            FitText(title, 20.sp, contentColor, weight = FontWeight.Bold, align = TextAlign.Start)
            if (subtitle != null) {
                FitText(subtitle, 12.sp, subtitleColor, align = TextAlign.Start)
            }
        }
    }
}
