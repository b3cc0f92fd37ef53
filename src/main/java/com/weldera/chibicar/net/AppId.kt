/*
 * Pairs an app's version name with its numeric version code.
 */
package com.weldera.chibicar.net

data class AppId(val versionName: String, val versionCode: Int)
