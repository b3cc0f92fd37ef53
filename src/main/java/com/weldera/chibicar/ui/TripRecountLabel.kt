/*
 * Shows the recount label text in a row, localized to the current language.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TripRecountLabel(S: Ui) {
    Text(L.t(S.lang, "turo_recount"))
}
