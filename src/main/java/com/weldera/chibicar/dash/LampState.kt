/*
 * Lists lamp states, from off through ok to amber and red.
 */
package com.weldera.chibicar.dash

enum class LampState { OFF, OK, AMBER, RED }
