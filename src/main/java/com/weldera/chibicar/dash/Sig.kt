package com.weldera.chibicar.dash

/**
 * A semantic signal every preset speaks. The runtime resolves these
 * through [VehicleProfile] — never a raw mode/PID — so a signal a car
 * can't supply is simply absent.
 */
enum class Sig {
    /**
     * SPEED is in km/h, per SignalResolver.speed.
     */
    SPEED, RPM, POWER_KW,
    COOLANT, FUEL, VOLT12, LOAD,
    SOC, BATT_TEMP, POWER_PCT, READY,
    RANGE_KM, CONSUMPTION, TRIP_KM,
}
