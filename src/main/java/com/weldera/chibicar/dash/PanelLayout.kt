package com.weldera.chibicar.dash

/**
 * Panel presentation layout. FULL = the big tile grid; COMPACT = a
 * stacked panel for narrow panes.
 */
enum class PanelLayout { FULL, COMPACT }
