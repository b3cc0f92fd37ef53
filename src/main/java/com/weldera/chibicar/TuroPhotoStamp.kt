package com.weldera.chibicar

import android.location.Location

import com.weldera.chibicar.turo.PhotoRef

/** Stamp a Turo photo with its label, time and place and return the resulting ref. */
internal suspend fun AppGraph.stampTuroPhoto(raw: String, label: String, at: Long, place: Location?): PhotoRef? =
    turoPhotos.stamp(raw, label, at, place)
