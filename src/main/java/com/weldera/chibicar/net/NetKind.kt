package com.weldera.chibicar.net

/** Declares what a request is for. */
enum class NetKind {
    /**
     * Each kind tags a request; NetPost prints only this.
     */
    FLAGS, UPDATE, BANNER_META, BANNER_IMAGE,
    TELEMETRY,
    TELEMETRY_VIN,
    BANNERS,
    APK
}
