/*
 * Hosts the Compose UI. On creation it tracks multi-window mode in Compose state, schedules
 * maintenance notifications and renders MainContent themed from the view model's settings flow.
 * Each time the activity becomes visible it re-reads multi-window mode, asks the graph to refresh
 * the server and runs a maintenance check.
 */
package com.weldera.chibicar

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.weldera.chibicar.maint.MaintNotifier
import com.weldera.chibicar.ui.AppViewModel
import com.weldera.chibicar.ui.ChibiTheme

class MainActivity : ComponentActivity() {
    internal val vm: AppViewModel by viewModels()

    /** True while in split-screen (multi-window). [addOnMultiWindowModeChangedListener] updates it when the
     *  user enters/leaves it; seeded in onCreate and onStart. */
    internal var multiWindow by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The listener fires only on later changes, so the current mode is read first.
        multiWindow = isInMultiWindowMode
        addOnMultiWindowModeChangedListener { multiWindow = it.isInMultiWindowMode }
        MaintNotifier.schedule(this)
        setContent {
            // Collection pauses while the activity is below STARTED and resumes with the latest
            // settings.
            val settings by vm.settings.collectAsStateWithLifecycle()
            ChibiTheme(settings.theme) { MainContent(this, settings) }
        }
    }

    override fun onStart() {
        super.onStart()
        multiWindow = isInMultiWindowMode
        vm.graph.refreshServer()
        MaintNotifier.check(applicationContext, vm.graph)
    }
}
