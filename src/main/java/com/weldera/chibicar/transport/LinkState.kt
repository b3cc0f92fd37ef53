package com.weldera.chibicar.transport

/** Where the byte link is in its life. */
enum class LinkState { CLOSED, OPENING, OPEN, FAILED }
