package com.weldera.chibicar.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.weldera.chibicar.dash.PanelLayout
import com.weldera.chibicar.dash.PanelMode
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.session.SessionState

/**
 * Holds every argument for dashHostContent so it can be called later as a two-argument function.
 * The three changed values pass through untouched.
 */
class DashHostLambda8(
    private val model: AppViewModel,
    private val state: SessionState,
    private val settings: AppSettings,
    private val featureState: FeatureState,
    private val flag: Boolean,
    private val mode: PanelMode,
    private val layout: PanelLayout,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val label: String,
    private val onA: () -> Any?,
    private val onB: (Any?) -> Any?,
    private val onC: () -> Any?,
    private val onD: () -> Any?,
    private val onE: () -> Any?,
    private val onF: () -> Any?,
    private val onG: () -> Any?,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The first argument must be a Composer and the second an Int. Null or any other type fails
     * the cast and throws before dashHostContent runs.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return dashHostContent(
            model, state, settings, featureState, flag, mode, layout, flag1, flag2,
            label, onA, onB, onC, onD, onE, onF, onG, modifier,
            changed, changed1, changed2, o as Composer, o1 as Int,
        )
    }
}
