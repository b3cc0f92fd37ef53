package com.weldera.chibicar.session

import com.weldera.chibicar.transport.Transport

/** Закрытие транспорта; ошибка закрытия проглатывается. */
internal suspend fun disconnectTransport(transport: Transport) {
    // Any Throwable from close is dropped, so this call never throws.
    runCatching { transport.close() }
}
