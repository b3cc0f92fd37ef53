package com.weldera.chibicar

import android.app.Application
import android.content.Context

/** Process-wide holder of the lazily created [AppGraph]. */
class ChibiCarApp : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }

    companion object {
        /**
         * Throws if the application context is not a ChibiCarApp.
         */
        fun graph(c: Context): AppGraph = (c.applicationContext as ChibiCarApp).graph
    }
}
