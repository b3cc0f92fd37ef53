/*
 * Checks that Backoff.delayMs doubles from one second per attempt up to a 30 s cap.
 */
package com.weldera.chibicar.session

import org.junit.Assert.assertEquals
import org.junit.Test

class BackoffTest {
    @Test fun doublesUpToTheCap() {
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 16000L, 30000L), (0 until Backoff.MAX_ATTEMPTS).map { Backoff.delayMs(it) })
        // large attempt numbers must not overflow the shift
        assertEquals(30000L, Backoff.delayMs(100))
        // A negative attempt gives the first delay.
        assertEquals(1000L, Backoff.delayMs(-1))
    }
}
