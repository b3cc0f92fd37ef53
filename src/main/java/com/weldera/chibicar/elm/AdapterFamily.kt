/*
 * Enumerates the five family values that AdapterInfo stores in its family field.
 */
package com.weldera.chibicar.elm

enum class AdapterFamily { STN, VLINKER, ELM, CLONE_SUSPECT, UNKNOWN }
