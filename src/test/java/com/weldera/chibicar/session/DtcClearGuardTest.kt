/*
 * Checks DtcClearGuard permits against a clock driven by the t field: a permit needs a link and a
 * confirmation, is used once, lasts 60 000 ms and belongs to the session it was issued in.
 */
package com.weldera.chibicar.session

import com.weldera.chibicar.session.DtcClearGuard.Denied
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DtcClearGuardTest {
    private var t = 0L
    /**
     * The guard reads time from t, so tests move the clock by assigning it; session 1 is opened
     * before any confirm.
     */
    private val guard = DtcClearGuard({ t }).apply { onNewSession(1) }

    private fun denied(connected: Boolean, confirmed: Boolean) =
        (guard.confirm(connected, confirmed).exceptionOrNull() as DtcClearGuard.GuardException).reason

    @Test fun permitNeedsLinkAndConfirmation() {
        assertEquals(Denied.NOT_CONNECTED, denied(connected = false, confirmed = true))
        assertEquals(Denied.NOT_CONFIRMED, denied(connected = true, confirmed = false))
    }

    @Test fun permitIsOneShotSessionBoundAndExpires() {
        val p = guard.confirm(true, true).getOrThrow()
        t = 60_000L
        assertNull(guard.check(p, true))
        // One millisecond past 60 000 expires the permit, while 60 000 itself still passed.
        t = 60_001L
        assertEquals(Denied.EXPIRED, guard.check(p, true))
        t = 0L
        assertEquals(Denied.NOT_CONNECTED, guard.check(p, false))
        assertTrue(p.consume())
        assertEquals(Denied.ALREADY_USED, guard.check(p, true))
        guard.onCleared()
        val q = guard.confirm(true, true).getOrThrow()
        guard.onNewSession(2)
        assertEquals(Denied.OTHER_SESSION, guard.check(q, true))
        // Starting session 2 resets the clearedInSession flag that onCleared set.
        assertFalse(guard.clearedInSession)
    }
}
