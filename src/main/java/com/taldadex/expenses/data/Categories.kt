/*
 * Fixed, ordered category names; OTHER repeats the final catch-all entry as a constant.
 */
package com.taldadex.expenses.data

/** Common spend categories. */
object Categories {
    val all = listOf(
        "Food", "Groceries", "Medicines", "Travel", "Bills & Utilities",
        "Shopping", "Rent", "Entertainment", "Fuel", "Other",
    )
    const val OTHER = "Other"
}
