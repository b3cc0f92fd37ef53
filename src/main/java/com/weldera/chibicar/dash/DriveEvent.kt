/*
 * Lists the inputs that DriveState.reduce reacts to in drive mode.
 */
package com.weldera.chibicar.dash

enum class DriveEvent { TAP, LONG_PRESS, BACK, PANEL_TIMEOUT }
