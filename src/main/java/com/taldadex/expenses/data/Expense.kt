package com.taldadex.expenses.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the `expenses` table; [spentAt] is its ISO timestamp. */
@Serializable
data class Expense(
    val id: String,
    val amount: Double,
    val category: String,
    val note: String? = null,
    @SerialName("spent_at") val spentAt: String,
)
