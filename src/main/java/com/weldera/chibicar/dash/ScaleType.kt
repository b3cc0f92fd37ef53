package com.weldera.chibicar.dash

/** The top-row gauge's scale: RPM or power in kW. */
enum class ScaleType { RPM, POWER_KW }
