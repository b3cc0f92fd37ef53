package com.weldera.chibicar.session

/** The pre-connection discovery lifecycle for one adapter. */
enum class SearchPhase { IDLE, SEARCHING, CONNECTING }
