package com.weldera.chibicar.obd

/** Unit of a decoded signal. */
enum class SigUnit { RPM, KMH, CELSIUS, PERCENT, VOLT, GRAMS_PER_SEC, KM, LITERS_PER_HOUR, MINUTES, NONE }
