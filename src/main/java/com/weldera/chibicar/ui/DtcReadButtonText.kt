/*
 * Composable button content that shows the text L.t returns for lang and the key "dtc_read".
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DtcReadButtonText(private val lang: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(L.t(lang, "dtc_read"))
    }
}
