/*
 * Lists the three kinds a Warning carries in its kind field.
 */
package com.weldera.chibicar.warn

enum class WarnKind { LIMIT, TREND, CODE }
