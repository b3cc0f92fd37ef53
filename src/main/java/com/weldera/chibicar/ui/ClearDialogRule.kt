package com.weldera.chibicar.ui

/**
 * Pure rules of the "Clear fault memory" dialog.
 */
object ClearDialogRule {
    /** Dialog line keys, in this order. The third appears only once a
     * clear was already performed in this session. */
    fun lines(clearedInSession: Boolean): List<String> = buildList {
        // The list always starts with these two keys; the third is appended only when
        // clearedInSession is true, giving two or three entries.
        add("clear_text")
        add("clear_engine")
        if (clearedInSession) add("clear_again")
    }

    /** The dialog opens only when connected with standard DTCs, not busy
     * and not locked. */
    fun canOpen(connected: Boolean, standardDtc: Boolean,
                busy: Boolean, locked: Boolean): Boolean =
        connected && standardDtc && !busy && !locked
}
