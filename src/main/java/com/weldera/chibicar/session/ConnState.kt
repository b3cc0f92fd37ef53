package com.weldera.chibicar.session

/** Состояние подключения сессии к адаптеру. */
enum class ConnState {
    IDLE, CONNECTING, INITIALIZING, CONNECTED, RECONNECTING, FAILED
}
