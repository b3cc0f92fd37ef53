package com.weldera.chibicar.ui

/** Что делает жест над панелью. */
enum class PanelAction { DRIVE, CONTROLS, STYLE_PICKER, NOTHING }
