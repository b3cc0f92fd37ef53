/*
 * Names the four trip event kinds; their declaration order breaks start-time ties when events are
 * sorted.
 */
package com.weldera.chibicar.turo

enum class TripEventType { ACCEL, BRAKE, SPEED, RPM }
