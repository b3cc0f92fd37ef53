package com.weldera.chibicar

import com.weldera.chibicar.net.LocalSlot

/** Cached slots for the given language. Non-throwing — empty on failure. */
internal fun loadSlotsFor(graph: AppGraph, lang: String): List<LocalSlot> =
    runCatching { graph.repo.cachedSlots(lang) }.getOrDefault(emptyList())
