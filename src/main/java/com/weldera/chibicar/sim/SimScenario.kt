package com.weldera.chibicar.sim

/** The demo cars the built-in simulator can play; saved by name in the settings. */
enum class SimScenario { CHEROKEE, LEAF, GENERIC, MISFIRE, HOT, PARKED, CLONE, SLEEPING }
