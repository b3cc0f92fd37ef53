package com.weldera.chibicar.ui

/** Keys of the consent paragraphs, in display order. */
object ConsentText {
    /**
     * List order is display order, so insert new keys where they should appear.
     */
    val BODY: List<String> =
        listOf("consent_free", "consent_data", "consent_also", "consent_why", "consent_must")
}
