/*
 * Odometer reading origins, which OdoRule.source picks in order ECU, PHOTO, MANUAL, NONE.
 */
package com.weldera.chibicar.turo

enum class OdoSource { ECU, MANUAL, PHOTO, NONE }
