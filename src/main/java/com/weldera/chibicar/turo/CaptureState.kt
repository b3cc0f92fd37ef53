package com.weldera.chibicar.turo

/**
 * Transient one-shot shutter phase of the live capture.
 */
enum class CaptureState { IDLE, BUSY, DONE, NOT_CONNECTED }
