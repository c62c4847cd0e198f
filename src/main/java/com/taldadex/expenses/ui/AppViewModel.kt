/*
 * Keeps one Compose-observable AppUiState in step with the Supabase session status, and reloads
 * expense data whenever an authenticated status arrives. Sign-in, sign-out, add and delete each
 * run in viewModelScope. Sign-in and sign-out success comes back through the session collector
 * rather than through their own return. Add and delete each call loadData after the repository
 * call succeeds. Every failure is turned into a short message in state.error by friendlyError,
 * which stays there until clearError is called.
 */
package com.taldadex.expenses.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taldadex.expenses.auth.GoogleAuth
import com.taldadex.expenses.data.Cycle
import com.taldadex.expenses.data.ExpenseRepository
import com.taldadex.expenses.data.Supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.time.LocalDateTime
import kotlinx.coroutines.launch

/**
 * Single source of truth for the app. Holds session + data state and exposes
 * intent functions. Survives recompositions; loads data once signed in.
 */
class AppViewModel : ViewModel() {

    private val repo = ExpenseRepository()

    /**
     * Each change replaces the whole state with a copy, so Compose readers see one consistent
     * snapshot; only this class can assign it.
     */
    var state by mutableStateOf(AppUiState())
        private set

    init {
        // Drive auth state from the Supabase session flow.
        viewModelScope.launch {
            // The collector lives as long as viewModelScope, and every Authenticated emission
            // triggers a fresh loadData.
            Supabase.client.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        val user = status.session.user
                        state = state.copy(
                            sessionChecked = true,
                            signedIn = true,
                            userEmail = user?.email,
                            signingIn = false,
                        )
                        // loadData starts its own coroutine, so the collector keeps receiving
                        // statuses while data loads.
                        loadData()
                    }
                    is SessionStatus.NotAuthenticated,
                    is SessionStatus.RefreshFailure -> {
                        // Buckets are emptied so a signed-out screen shows no data from the
                        // previous session; loading and error are left as they were.
                        state = state.copy(
                            sessionChecked = true,
                            signedIn = false,
                            userEmail = null,
                            buckets = emptyList(),
                        )
                    }
                    else -> Unit // other statuses leave state unchanged
                }
            }
        }
    }

    // ---- Auth ----

    fun signIn(context: Context) {
        // Ignores repeated taps while a sign-in is pending; signingIn is reset only by a failure
        // below or by the Authenticated branch.
        if (state.signingIn) return
        state = state.copy(signingIn = true, error = null)
        viewModelScope.launch {
            try {
                GoogleAuth.signIn(context)
                // Success path: sessionStatus flips to Authenticated above.
            } catch (e: Exception) {
                state = state.copy(signingIn = false, error = friendlyError(e))
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // If sign-out fails, no NotAuthenticated status arrives, so the error is shown.
            try {
                Supabase.client.auth.signOut()
                // sessionStatus collector resets state on NotAuthenticated.
            } catch (e: Exception) {
                state = state.copy(error = friendlyError(e))
            }
        }
    }

    // ---- Data ----

    fun refresh() = loadData()

    fun clearError() {
        state = state.copy(error = null)
    }

    fun addExpense(
        amount: Double,
        category: String,
        note: String?,
        spentAt: LocalDateTime,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                repo.addExpense(amount, category, note, spentAt)
                // onDone runs after the insert succeeds and before the reload; if it throws, the
                // catch below reports that as the error too.
                onDone()
                loadData()
            } catch (e: Exception) {
                state = state.copy(error = friendlyError(e))
            }
        }
    }

    fun deleteExpense(id: String) {
        viewModelScope.launch {
            try {
                // The list is only reloaded after a successful delete, so a failed delete leaves
                // the shown buckets untouched.
                repo.deleteExpense(id)
                loadData()
            } catch (e: Exception) {
                state = state.copy(error = friendlyError(e))
            }
        }
    }

    /**
     * Fetches every expense once and buckets by billing cycle: one bucket per
     * cycle from the earliest expense through the current cycle.
     */
    private fun loadData() {
        viewModelScope.launch {
            state = state.copy(loading = true)
            try {
                val all = repo.allExpenses()
                // minOfOrNull gives null when there are no expenses, which selects the single
                // current-cycle branch.
                val earliest = all.minOfOrNull { Cycle.localDateOf(it.spentAt) }
                // With no expenses the result is one bucket for the current cycle with a total of
                // 0.0.
                val cycles = if (earliest == null) listOf(Cycle.current()) else Cycle.rangeThroughCurrent(earliest)
                val buckets = cycles.map { cycle ->
                    val spent = all.filter { cycle.contains(Cycle.localDateOf(it.spentAt)) }
                    CycleBucket(cycle, spent.sumOf { it.amount }, spent)
                }
                state = state.copy(loading = false, buckets = buckets)
            } catch (e: Exception) {
                // On failure the previously loaded buckets are kept and only the error is set.
                state = state.copy(loading = false, error = friendlyError(e))
            }
        }
    }

    private fun friendlyError(e: Exception): String {
        // A null message falls back to the exception's class name, so the result is never empty.
        val msg = e.message ?: e.javaClass.simpleName
        return when {
            // Matching is a case-insensitive substring test, so a message such as "Network is
            // unreachable" becomes the connection hint; the cancel test is checked first.
            msg.contains("cancel", ignoreCase = true) -> "Sign-in was cancelled."
            msg.contains("network", ignoreCase = true) -> "Network error. Check your connection."
            else -> msg
        }
    }

    companion object {
        const val CHART_CYCLES = 6
    }
}
