/*
 * Pins the Cycle rules that the screens and tests rely on. Each cycle runs from the 6th of one
 * month through the 5th of the next, and previous and next step one month at a time across year
 * ends. Labels name the year only when a cycle spans two years, ranges end at the current cycle,
 * and timestamps parse with fallbacks.
 */
package com.taldadex.expenses.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CycleTest {
    private fun day(year: Int, month: Int, day: Int) = LocalDate.of(year, month, day)

    @Test
    fun cyclesRunFromThe6thThroughThe5th() {
        val march = Cycle(day(2024, 3, 6), day(2024, 4, 5))
        assertEquals(march, Cycle.containing(day(2024, 3, 6)))
        assertEquals(march, Cycle.containing(day(2024, 4, 5)))
        // The 5th still belongs to the cycle that began on the 6th of the month before.
        assertEquals(Cycle(day(2024, 2, 6), day(2024, 3, 5)), Cycle.containing(day(2024, 3, 5)))
        assertTrue(march.contains(day(2024, 3, 6)) && march.contains(day(2024, 4, 5)))
        assertFalse(march.contains(day(2024, 3, 5)) || march.contains(day(2024, 4, 6)))
        assertEquals(Cycle(day(2024, 2, 6), day(2024, 3, 5)), march.previous())
        assertEquals(Cycle(day(2024, 4, 6), day(2024, 5, 5)), march.next())
        // 3 Jan 2024 falls in the cycle that starts 6 Dec 2023, so next and previous cross the
        // year boundary.
        val december = Cycle.containing(day(2024, 1, 3))
        assertEquals(Cycle(day(2023, 12, 6), day(2024, 1, 5)), december)
        assertEquals(Cycle(day(2024, 1, 6), day(2024, 2, 5)), december.next())
        assertEquals(Cycle(day(2023, 11, 6), day(2023, 12, 5)), december.previous())
    }

    @Test
    fun labelsShowTheYearOnlyAcrossYears() {
        val march = Cycle.containing(day(2024, 3, 10))
        // Within one year the label has no year, and shortLabel names the end month: Apr for 6 Mar
        // – 5 Apr.
        assertEquals("6 Mar – 5 Apr", march.label)
        assertEquals("Apr", march.shortLabel)
        val december = Cycle.containing(day(2024, 1, 5))
        assertEquals("6 Dec 2023 – 5 Jan 2024", december.label)
        assertEquals("Jan", december.shortLabel)
    }

    @Test
    fun rangesEndWithTheCurrentCycle() {
        val current = Cycle.current()
        // A start two months and three days back, such as 9 Jan when the current cycle began 6
        // Mar, lies in the cycle two before the current one, so three cycles come back.
        assertEquals(
            listOf(current.previous().previous(), current.previous(), current),
            Cycle.rangeThroughCurrent(current.start.minusMonths(2).plusDays(3)),
        )
        // A start after the current cycle still yields just the current one.
        assertEquals(listOf(current), Cycle.rangeThroughCurrent(current.end.plusMonths(3)))
        assertEquals(listOf(current.previous().previous(), current.previous(), current), Cycle.lastN(3))
        assertEquals(current.previous(), Cycle.previous())
        assertEquals(emptyList<Cycle>(), Cycle.lastN(0))
    }

    @Test
    fun timestampsParseWithFallbacks() {
        // An offset timestamp becomes local time in the system zone, one without an offset is kept
        // as written, and a date alone means midnight.
        val offset = "2024-03-05T23:30:00+05:30"
        assertEquals(
            OffsetDateTime.parse(offset).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime(),
            Cycle.localDateTimeOf(offset),
        )
        assertEquals(LocalDateTime.of(2024, 3, 5, 10, 15), Cycle.localDateTimeOf("2024-03-05T10:15"))
        assertEquals(day(2024, 3, 5).atStartOfDay(), Cycle.localDateTimeOf("2024-03-05"))
        val before = LocalDateTime.now()
        val parsed = Cycle.localDateTimeOf("not a date")
        // Text that does not parse gives the current time, which the test checks by requiring it
        // to lie between two readings of now.
        assertFalse(parsed.isBefore(before) || parsed.isAfter(LocalDateTime.now()))
    }
}
