package com.weldera.chibicar.turo

/** What a car currently needs from the owner. */
enum class Attention { MAINT_OVERDUE, NEW_CODES, ODO_MISMATCH }
