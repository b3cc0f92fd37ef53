/*
 * Lists the units a gauge value can carry: Celsius, percent and volts.
 */
package com.weldera.chibicar.dash

enum class GaugeUnit { CELSIUS, PERCENT, VOLT }
