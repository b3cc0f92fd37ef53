package com.weldera.chibicar.maint

import java.time.LocalDate

/**
 * One mileage reading with its date and source.
 */
data class Odometer(val km: Double, val date: LocalDate, val source: String)
