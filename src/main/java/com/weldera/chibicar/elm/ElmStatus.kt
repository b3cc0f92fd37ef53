/*
 * Enumerates reply outcomes; ElmReply treats only OK as success.
 */
package com.weldera.chibicar.elm

enum class ElmStatus {
    OK,
    NO_DATA,
    CAN_ERROR,
    BUFFER_FULL,
    STOPPED,
    UNABLE_TO_CONNECT,
    UNKNOWN_COMMAND,
    ERROR,
    BUS_BUSY,
    TIMEOUT,
    LINK_LOST,
    REJECTED,
}
