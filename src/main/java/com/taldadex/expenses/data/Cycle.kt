package com.taldadex.expenses.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * A billing cycle: the 6th of a month through the 5th of the next.
 * A date's cycle is determined by its calendar day (items on the 6th onwards
 * belong to that month's cycle; up to the 5th belong to the previous cycle).
 */
data class Cycle(val start: LocalDate, val end: LocalDate) {

    /**
     * The year is shown only when the cycle spans two years, e.g. "6 Dec 2023 – 5 Jan 2024".
     */
    val label: String
        get() = if (start.year == end.year) {
            "${start.dayOfMonth} ${start.shortMonth()} – ${end.dayOfMonth} ${end.shortMonth()}"
        } else {
            "${start.dayOfMonth} ${start.shortMonth()} ${start.year} – " +
                "${end.dayOfMonth} ${end.shortMonth()} ${end.year}"
        }

    /** Short label by the cycle's end month: Apr 6 – May 5 reads as "May". */
    val shortLabel: String
        get() = end.shortMonth()

    /** Three-letter month abbreviation. */
    private fun LocalDate.shortMonth(): String =
        month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

    /**
     * Both ends are inclusive.
     */
    fun contains(date: LocalDate) = !date.isBefore(start) && !date.isAfter(end)

    companion object {
        /** The cycle containing [date]. */
        fun containing(date: LocalDate): Cycle {
            // Day 6 and later starts a cycle this month; 10 Mar gives 6 Mar – 5 Apr, 3 Mar gives 6
            // Feb – 5 Mar.
            return if (date.dayOfMonth >= 6) {
                val start = date.withDayOfMonth(6)
                Cycle(start, start.plusMonths(1).withDayOfMonth(5))
            } else {
                val end = date.withDayOfMonth(5)
                Cycle(end.minusMonths(1).withDayOfMonth(6), end)
            }
        }

        /** The cycle containing today's date. */
        fun current(): Cycle = containing(LocalDate.now())

        /** The cycle immediately before the current one. */
        fun previous(): Cycle {
            return current().previous()
        }

        /** The last [n] cycles ending with the current one, oldest first. */
        fun lastN(n: Int): List<Cycle> {
            // Zero or negative n yields an empty list.
            var c = current()
            val out = ArrayDeque<Cycle>()
            repeat(n) {
                // Prepending while stepping back keeps the result oldest first.
                out.addFirst(c)
                c = c.previous()
            }
            return out.toList()
        }

        /**
         * Consecutive cycles from the one containing [firstDate] through the
         * current cycle, oldest first.
         */
        fun rangeThroughCurrent(firstDate: LocalDate): List<Cycle> {
            var c = containing(firstDate)
            val current = current()
            // A firstDate in a future cycle still yields just the current cycle, never an empty
            // list.
            if (c.start.isAfter(current.start)) return listOf(current)

            val out = ArrayList<Cycle>()
            // Comparing starts ends the walk at the current cycle inclusive; next() keeps cycles
            // contiguous.
            while (!c.start.isAfter(current.start)) {
                out += c
                c = c.next()
            }
            return out
        }

        val isoFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

        /**
         * Parses an ISO timestamp into the device's local date-time,
         * falling back to now when it can't be parsed.
         */
        fun localDateTimeOf(iso: String): LocalDateTime {
            // Tries offset timestamps, then local date-times, then plain dates; an offset is
            // converted to the device zone, the others are taken as local.
            return runCatching {
                OffsetDateTime.parse(iso)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .toLocalDateTime()
            }.recoverCatching {
                LocalDateTime.parse(iso)
            }.recoverCatching {
                LocalDate.parse(iso).atStartOfDay()
            }.getOrDefault(LocalDateTime.now())
        }

        /** Converts the calendar date part of [iso] to the device's local date. */
        fun localDateOf(iso: String): LocalDate = localDateTimeOf(iso).toLocalDate()
    }
}
