package com.weldera.chibicar.ui

/** App appearance: AUTO follows the system, DAY/NIGHT force the theme. */
enum class ThemeMode { AUTO, DAY, NIGHT }
