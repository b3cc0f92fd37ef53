package com.weldera.chibicar.session

/** Владелец причины. */
enum class Party { ADAPTER, CAR, APP, OK, NONE }
