package com.weldera.chibicar.turo

/** A condition-report photo: file path plus capture metadata. */
data class PhotoRef(
    val path: String,
    val time: Long,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyM: Double? = null,
    val label: String = CAR,
) {
    /**
     * OdoRule.source counts only photos whose label equals ODO exactly; labels default to CAR.
     */
    companion object {
        const val CAR = "car"
        const val ODO = "odo"
    }
}
