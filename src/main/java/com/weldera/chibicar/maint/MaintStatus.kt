/*
 * Item states, whose names are stored in notification records and message keys.
 */
package com.weldera.chibicar.maint

enum class MaintStatus { OFF, NOT_SET, NO_DATA, OK, SOON, OVERDUE }
