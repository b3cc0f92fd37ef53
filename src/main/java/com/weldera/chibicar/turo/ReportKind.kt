/*
 * Marks whether a RentalReport was taken at rental start or end.
 */
package com.weldera.chibicar.turo

enum class ReportKind { START, END }
