package com.weldera.chibicar.telemetry

/** The persisted car details: the VIN plus whether its telemetry was sent. */
class VinRecord(val vin: String, val sent: Boolean)
