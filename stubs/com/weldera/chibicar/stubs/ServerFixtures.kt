// STAND-IN for the app's server (vendor.example, HTTPS only), which this machine cannot reach (test
// class path only, never in the app). stubs/server/ holds what its GET endpoints answer (flags.json,
// banners.json and its image, banner.json, version.json), keyed by the last path segment as the
// app's own net/FixtureFetcher reads them. There is no APK and no POST (telemetry) stand-in.
package com.weldera.chibicar.stubs

import android.content.Context
import java.io.File

object ServerFixtures {
    /** Copies the fixtures into the app's files/net_fixture; AppGraph's network then fetches
     *  through FixtureFetcher instead of HttpsFetcher. Call before the graph is first used. */
    fun install(context: Context, from: File = File("stubs/server")) {
        val dir = File(context.filesDir, "net_fixture")
        dir.mkdirs()
        from.listFiles()?.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
    }
}
