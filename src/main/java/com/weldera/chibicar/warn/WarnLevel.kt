/*
 * Severity steps a Warning carries, ordered OK, YELLOW, then RED.
 */
package com.weldera.chibicar.warn

enum class WarnLevel { OK, YELLOW, RED }
