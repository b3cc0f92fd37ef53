/*
 * One warning lamp: its kind, its state, a text key and arguments for that text, empty by default.
 */
package com.weldera.chibicar.dash

data class Lamp(val kind: LampKind, val state: LampState, val textKey: String, val args: Map<String,String> = emptyMap())
