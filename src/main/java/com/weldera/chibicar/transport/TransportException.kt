/*
 * Carries a transport failure message, optionally chained to the lower-level cause.
 */
package com.weldera.chibicar.transport

class TransportException(
    msg: String,
    cause: Throwable? = null,
) : Exception(msg, cause)
