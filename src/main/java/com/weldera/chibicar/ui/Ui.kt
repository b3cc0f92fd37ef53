package com.weldera.chibicar.ui

import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.turo.Rental
import com.weldera.chibicar.turo.Trip
import com.weldera.chibicar.turo.TuroBook
import com.weldera.chibicar.turo.TuroController
import com.weldera.chibicar.turo.TuroData
import com.weldera.chibicar.turo.TuroFmt

/**
 * Everything a Turo screen needs, in one type, including the [go] and [back]
 * navigation callbacks.
 */
internal class Ui(
    val vm: AppViewModel,
    val c: TuroController,
    val book: TuroBook,
    val d: TuroData,
    val trips: List<Trip>,
    val st: SessionState,
    val s: AppSettings,
    val f: TuroFmt,
    val go: (String) -> Unit,
    val back: () -> Unit,
) {
    /**
     * Reads through to the settings on each access, so Ui keeps no separate language copy.
     */
    val lang: String get() = s.lang

    /** A rental's car by id, falling back to the name it was booked under,
     *  marked as a deleted car. */
    fun carName(r: Rental): String =
        d.car(r.carId)?.name
            ?: "${r.carName} · ${L.t(lang, "turo_deleted_car")}"
}
