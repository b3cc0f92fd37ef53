package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.weldera.chibicar.turo.Rental
import com.weldera.chibicar.turo.Trip

@Composable
internal fun FlowRowScope.TripPageRentalChips(S: Ui, trip: Trip, claimed: Rental?) {
    // The first chip clears the claim. It is selected when no rental is claimed, and clicking it
    // assigns null.
    FilterChip(
        selected = claimed == null,
        onClick = remember(S, trip) { { S.c.assignTrip(trip, null) } },
        label = { NoRentalChipLabel(S) },
    )
    // Only rentals on the trip's car (or the one already claimed), at most 20 of them.
    val byCar = S.d.rentals.filter { trip.carId == null || it.carId == trip.carId || it.id == claimed?.id }
    // Newest start first, so the cap keeps the latest 20. An older claimed rental can fall outside
    // them and get no chip.
    for (r in byCar.sortedByDescending { it.time }.take(20)) {
        val selected = claimed?.id == r.id
        FilterChip(
            selected = selected,
            onClick = remember(S, trip, r) { { S.c.assignTrip(trip, r.id) } },
            label = { RentalChipLabel(S, r) },
        )
    }
}

/** Label of the chip that leaves the trip without a rental. */
@Composable
internal fun NoRentalChipLabel(S: Ui) {
    Text(L.t(S.lang, "turo_trip_rental_none"))
}

/** A rental chip: car, guest (if given) and start date. */
@Composable
internal fun RentalChipLabel(S: Ui, r: Rental) {
    Text(listOfNotNull(S.carName(r), r.guestLabel, S.f.date(r.time)).joinToString(" · "))
}
