package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Single-line text style: given size and weight, no letter spacing, line height 1.2× the size.
private fun lineStyle(base: TextStyle, size: TextUnit, w: FontWeight) = base.copy(
    fontSize = size,
    lineHeight = size * 1.20f,
    fontWeight = w,
    letterSpacing = 0.sp,
)

/**
 * Shows [text] on a single line, shrinking its size from [max] until it fits the available
 * width. The smallest size allowed is 7sp, reduced further when the system font scale is above 1.
 */
@Composable
internal fun FitText(text: String, max: TextUnit, color: Color,
                     modifier: Modifier = Modifier, weight: FontWeight = FontWeight.Normal,
                     align: TextAlign = TextAlign.Center) {
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        // The line is fitted to the full width the box is given.
        val panelW = constraints.maxWidth.toFloat()
        // FitRule picks the size from the measured single-line width at each candidate size.
        val sp = remember(text, panelW, max, weight, base, density) {
            // The floor is divided by font scale so the rendered minimum stays near 7sp: at scale
            // 2.0 it is 3.5sp, which draws like 7sp. Scales below 1 leave it at 7. The result is
            // recomputed when the text, width, style or density changes.
            FitRule.size(
                desiredSp = max.value,
                minSp = 7f / density.fontScale.coerceAtLeast(1f),
                widthPx = panelW,
            ) { s ->
                measurer.measure(text, style = lineStyle(base, s.sp, weight), softWrap = false, maxLines = 1)
                    .size.width.toFloat()
            }
        }
        // Uses the same style, no wrapping and one line as the measurement, so the drawn width
        // matches the width the size was fitted to.
        Text(text, Modifier.fillMaxWidth(), textAlign = align,
            style = lineStyle(base, sp.sp, weight), color = color, softWrap = false, maxLines = 1)
    }
}
