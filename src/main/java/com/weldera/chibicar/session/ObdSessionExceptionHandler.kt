/*
 * Records uncaught coroutine exceptions of an ObdSession in that session's log, registering under
 * the key given to the constructor.
 */
package com.weldera.chibicar.session

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Перехватчик необработанных исключений сессии: записывает внутреннюю ошибку
 *  в журнал сессии. */
class ObdSessionExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val session: ObdSession,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the exception's simple class name is logged, never its message or stack trace.
        session.log.add("!! internal error: ${exception.javaClass.simpleName}")
    }
}
