package com.taldadex.expenses.data

/** Returns the same cycle shifted back one month. */
fun Cycle.previous(): Cycle {
    val newEnd = start.minusDays(1)
    // From a 6 Mar start: newEnd is 5 Mar, start is 6 Feb.
    return Cycle(newEnd.minusMonths(1).withDayOfMonth(6), newEnd)
}

/** Returns the same cycle shifted forward one month. */
fun Cycle.next(): Cycle {
    val newStart = end.plusDays(1)
    // From a 5 Apr end: 6 Apr through 5 May.
    return Cycle(newStart, newStart.plusMonths(1).withDayOfMonth(5))
}
