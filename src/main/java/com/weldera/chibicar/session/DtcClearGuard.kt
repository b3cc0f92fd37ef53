package com.weldera.chibicar.session

import com.weldera.chibicar.elm.ClearDtcPermit

/**
 * Защита стирания ошибок: после явного подтверждения выдаётся разовое
 * разрешение, привязанное к сессии и ограниченное по времени [ttlMs].
 * Часы [now] можно подменить.
 */
class DtcClearGuard(
    private val now: () -> Long = { System.currentTimeMillis() },
    private val ttlMs: Long = 60_000L,
) {
    // Stays at -1 until onNewSession. Permits issued before that carry -1 and still match.
    private var sessionId = -1L

    /** Были ли ошибки стёрты в текущей сессии. */
    var clearedInSession = false
        private set

    fun onNewSession(id: Long) {
        sessionId = id
        // A new session resets the cleared flag, so clearing can be reported again.
        clearedInSession = false
    }

    /** Выдаёт разрешение, если есть связь и пользователь подтвердил;
     *  запоминает сессию и момент выдачи. */
    fun confirm(connected: Boolean, userConfirmed: Boolean): Result<ClearDtcPermit> = when {
        // Connection is checked before confirmation, so a disconnected request reports
        // NOT_CONNECTED even if confirmed.
        !connected -> Result.failure(GuardException(Denied.NOT_CONNECTED))
        !userConfirmed -> Result.failure(GuardException(Denied.NOT_CONFIRMED))
        else -> Result.success(ClearDtcPermit(sessionId = sessionId, createdAt = now()))
    }

    /** Проверка разрешения перед стиранием. null = разрешено. Порядок: связь →
     *  чужая сессия → потрачен → протух. */
    fun check(permit: ClearDtcPermit, connected: Boolean): Denied? = when {
        !connected -> Denied.NOT_CONNECTED
        // Any permit from an earlier session is rejected once onNewSession changes the id.
        permit.sessionId != sessionId -> Denied.OTHER_SESSION
        permit.isUsed -> Denied.ALREADY_USED
        // Expiry is strict. With createdAt 0 and ttl 60000, the permit passes at 60000 and fails
        // at 60001.
        now() - permit.createdAt > ttlMs -> Denied.EXPIRED
        else -> null
    }

    /** Отмечает, что ошибки в этой сессии стёрты. */
    fun onCleared() {
        clearedInSession = true
    }

    enum class Denied {
        NOT_CONNECTED, NOT_CONFIRMED,
        EXPIRED, OTHER_SESSION, ALREADY_USED,
        PROFILE_UNSUPPORTED,
    }

    class GuardException(val reason: Denied) : Exception(reason.name)
}
