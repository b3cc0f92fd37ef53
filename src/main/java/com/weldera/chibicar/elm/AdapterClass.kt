/*
 * Defines the four values that each AdapterInfo holds in its adapterClass field.
 */
package com.weldera.chibicar.elm

enum class AdapterClass { A, B, C, X }
