package com.weldera.chibicar.ui

import com.weldera.chibicar.dash.SpeedScale
import java.util.Locale

/** Display-unit helpers. */
internal object Units {
    /**
     * Locale.US keeps a dot decimal separator on every device.
     */
    fun fmt(v: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", v)
    fun dist(km: Double, miles: Boolean) = if (miles) km / SpeedScale.KM_PER_MILE else km
    /** A distance typed in the user's unit, back in km. */
    fun km(v: Double, miles: Boolean) = if (miles) v * SpeedScale.KM_PER_MILE else v
    /**
     * For example, 20°C gives 68°F.
     */
    fun temp(c: Double, f: Boolean) = if (f) c * 9.0 / 5.0 + 32.0 else c
}
