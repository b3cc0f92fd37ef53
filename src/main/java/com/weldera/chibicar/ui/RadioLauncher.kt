package com.weldera.chibicar.ui

/**
 * Запуск ChibiRadio: [find] ищет цель запуска по пакету, [start] запускает её.
 * Отсутствие цели или любая ошибка дают `false`.
 */
object RadioLauncher {
    const val PKG = "com.weldera.chibiradio"

    fun <I> launch(find: (String) -> I?, start: (I) -> Unit): Boolean {
        // Any Throwable from find counts as not found; a null target returns false before start
        // runs.
        val i = try { find(PKG) } catch (_: Throwable) { null } ?: return false
        return try { start(i); true } catch (_: Throwable) { false }
    }
}
