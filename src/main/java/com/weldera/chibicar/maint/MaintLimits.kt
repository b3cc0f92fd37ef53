package com.weldera.chibicar.maint

/** Global limits, stored at the top level of the JSON document. */
data class MaintLimits(val soonKm: Int = 500, val soonDays: Int = 14)
