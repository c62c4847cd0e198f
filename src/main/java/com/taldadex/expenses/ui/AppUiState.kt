/*
 * Holds sign-in, loading and error flags with the list of cycle buckets, treating the last bucket
 * as the current cycle and deriving totals, the chart window, percent change and category sums
 * from it.
 */
package com.taldadex.expenses.ui

import com.taldadex.expenses.data.Cycle
import com.taldadex.expenses.data.Expense

data class AppUiState(
    val sessionChecked: Boolean = false,
    val signedIn: Boolean = false,
    val userEmail: String? = null,
    val signingIn: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val buckets: List<CycleBucket> = emptyList(),
) {
    val currentBucket: CycleBucket? get() = buckets.lastOrNull()
    /**
     * With one bucket the index is -1 and with none it is -2, so getOrNull gives null.
     */
    val previousBucket: CycleBucket? get() = buckets.getOrNull(buckets.size - 2)

    val currentTotal: Double get() = currentBucket?.total ?: 0.0
    val previousTotal: Double get() = previousBucket?.total ?: 0.0

    val chartBuckets: List<CycleBucket> get() = buckets.takeLast(AppViewModel.CHART_CYCLES)

    val changePercent: Double?
        get() {
            val prev = previousTotal
            // A missing, zero or negative previous total gives null rather than dividing by zero;
            // previous 200 and current 250 give 25.0.
            if (prev <= 0) return null
            return ((currentTotal - prev) / prev) * 100.0
        }

    /**
     * Sums amounts per category of the current bucket, largest first; empty when there is no
     * bucket.
     */
    val categoryTotals: List<Pair<String, Double>>
        get() = (currentBucket?.expenses ?: emptyList<Expense>())
            .groupBy { it.category }
            .map { (cat, list) -> cat to list.sumOf { it.amount } }
            .sortedByDescending { it.second }
}

/** One billing cycle's expenses and their total. */
data class CycleBucket(val cycle: Cycle, val total: Double, val expenses: List<Expense>)
