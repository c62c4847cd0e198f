/*
 * Checks the values AppUiState derives from hand-built buckets: totals, the change against the
 * previous cycle, the chart window and the category totals.
 */
package com.taldadex.expenses.ui

import com.taldadex.expenses.data.Cycle
import com.taldadex.expenses.data.Expense
import com.taldadex.expenses.data.next
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppUiStateTest {
    /**
     * Each pair becomes an Expense dated at the cycle's start with an id of category plus amount,
     * such as Food30.0, and the bucket's total is the sum of their amounts.
     */
    private fun bucket(cycle: Cycle, vararg spent: Pair<String, Double>) = spent
        .map { (category, amount) -> Expense("$category$amount", amount, category, spentAt = cycle.start.toString()) }
        .let { CycleBucket(cycle, it.sumOf { e -> e.amount }, it) }

    @Test
    fun derivedValues() {
        assertNull(AppUiState().changePercent)
        assertEquals(emptyList<Pair<String, Double>>(), AppUiState().categoryTotals)

        val first = Cycle.containing(LocalDate.of(2024, 1, 10))
        val cycles = generateSequence(first) { it.next() }.take(8).toList()
        val only = AppUiState(buckets = listOf(bucket(cycles[0], "Food" to 50.0)))
        assertNull(only.previousBucket)
        assertNull(only.changePercent)

        val state = AppUiState(
            buckets = cycles.dropLast(2).map { bucket(it) } +
                bucket(cycles[6], "Food" to 200.0) +
                bucket(cycles[7], "Food" to 30.0, "Rent" to 120.0, "Food" to 50.0, "Fuel" to 50.0),
        )
        // The last bucket is current (30+120+50+50 = 250) and the one before it is previous (200),
        // giving (250−200)/200 = 25%.
        assertEquals(250.0, state.currentTotal, 0.0)
        assertEquals(200.0, state.previousTotal, 0.0)
        assertEquals(25.0, state.changePercent!!, 1e-9)
        // There are eight buckets, but the chart holds only the last six.
        assertEquals(cycles.takeLast(6), state.chartBuckets.map { it.cycle })
        // Food's two entries merge to 80, and categories are ordered by total, largest first.
        assertEquals(listOf("Rent" to 120.0, "Food" to 80.0, "Fuel" to 50.0), state.categoryTotals)
        // Dropping the last two buckets and re-adding the last cycle leaves an empty bucket before
        // it, and the change is then expected to be null rather than infinite.
        assertNull(state.copy(buckets = state.buckets.dropLast(2) + bucket(cycles[7], "Food" to 1.0)).changePercent)
    }
}
