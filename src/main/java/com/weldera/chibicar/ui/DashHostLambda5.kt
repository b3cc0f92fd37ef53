package com.weldera.chibicar.ui

import androidx.compose.runtime.MutableIntState

/**
 * Zero-argument callable that passes its captured values to dashHostLambda5 on each call.
 */
class DashHostLambda5(
    private val flag: Boolean,
    private val onTap: () -> Any?,
    private val label: String,
    private val onAction: () -> Any?,
    private val counter: MutableIntState,
) : () -> Any? {

    override fun invoke(): Any? {
        return dashHostLambda5(flag, onTap, label, onAction, counter)
    }
}
