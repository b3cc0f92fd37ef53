/*
 * Wraps a trouble-code card body in a full-width rounded surface coloured by severity. The text
 * colour is chosen here and passed to the body so that it contrasts with that surface.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.obd.DtcSeverity

class DtcCardItem(
    private val severity: DtcSeverity,
    private val lang: String,
    private val dtc: Dtc,
    private val baseState: State<DtcBase>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only YELLOW gets black text; every other severity gets white.
        val fg = if (severity == DtcSeverity.YELLOW) Color.Black else Color.White
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = severityColor(severity)
        ) {
            // A new body object is built on each composition and invoked at once inside the
            // surface.
            DtcCardBody(lang, severity, fg, dtc, baseState)()
        }
    }
}
