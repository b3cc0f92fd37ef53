package com.weldera.chibicar.session

import com.weldera.chibicar.transport.LinkState

/** Линк не в состоянии OPEN. */
internal fun isLinkNotOpen(state: LinkState): Boolean = state != LinkState.OPEN
