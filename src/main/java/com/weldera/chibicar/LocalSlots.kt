package com.weldera.chibicar

import com.weldera.chibicar.net.LocalSlot

/** Cached slots for the current language. Non-throwing — empty on failure. */
internal fun loadLocalSlots(graph: AppGraph): List<LocalSlot> =
    runCatching { graph.repo.cachedSlots(graph._settings.value.lang) }.getOrDefault(emptyList())
