/*
 * Lists, inserts and deletes rows of the expenses table through the shared Supabase client, with
 * one request per call; inserts send no id and leave it to the server.
 */
package com.taldadex.expenses.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The signed-in user's rows of the `expenses` table: row-level security keeps out everyone else's. */
class ExpenseRepository {
    /**
     * A getter, so creating the repository does not yet create the Supabase client.
     */
    private val table get() = Supabase.client.from("expenses")

    /** Newest first. */
    suspend fun allExpenses(): List<Expense> =
        table.select { order("spent_at", Order.DESCENDING) }.decodeList()

    suspend fun addExpense(amount: Double, category: String, note: String?, spentAt: LocalDateTime) {
        table.insert(buildJsonObject {
            put("amount", amount)
            put("category", category)
            put("note", note)
            // Sends local time with the device zone's offset; for example, 12:00 on 6 Mar 2024 in
            // UTC+05:30 is sent as 2024-03-06T12:00+05:30.
            put("spent_at", spentAt.atZone(ZoneId.systemDefault()).toOffsetDateTime().toString())
        })
    }

    suspend fun deleteExpense(id: String) {
        table.delete { filter { eq("id", id) } }
    }
}
