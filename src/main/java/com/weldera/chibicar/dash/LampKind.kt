/*
 * Lists the kinds of warning lamp a Lamp can show.
 */
package com.weldera.chibicar.dash

enum class LampKind { READY, ENGINE, BATTERY, TEMP, OBD }
