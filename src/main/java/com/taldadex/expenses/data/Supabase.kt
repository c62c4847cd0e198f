/*
 * Holds the app's single Supabase client, with Auth for sign-in and Postgrest for the tables. It
 * stores the signed-in session as JSON in private SharedPreferences, so the session outlives the
 * process.
 */
package com.taldadex.expenses.data

import android.content.Context
import com.taldadex.expenses.ExpensesApp
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.serialization.json.Json

object Supabase {
    // Project URL and anon key; the supabase.url and supabase.key system properties override them.
    private const val URL = "https://YOUR_PROJECT_REF.supabase.co"
    private const val ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    /**
     * Created on the first access to Supabase, and the two system properties are read only at that
     * moment; setting them later has no effect on this client.
     */
    val client = createSupabaseClient(
        System.getProperty("supabase.url", URL),
        System.getProperty("supabase.key", ANON_KEY),
    ) {
        install(Auth) {
            sessionManager = PrefsSessionManager
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
    }

    /** Keeps the session in the app's own SharedPreferences. */
    private object PrefsSessionManager : SessionManager {
        // Defaults are encoded so that expiresAt survives a reload.
        private val json = Json { encodeDefaults = true }
        /**
         * A getter, so ExpensesApp.appContext is read at each call and must be set before any
         * session is saved or loaded.
         */
        private val prefs get() = ExpensesApp.appContext.getSharedPreferences("supabase", Context.MODE_PRIVATE)

        override suspend fun saveSession(session: UserSession) =
            prefs.edit().putString("session", json.encodeToString(UserSession.serializer(), session)).apply()

        /**
         * Gives null when no session is stored.
         */
        override suspend fun loadSession() =
            prefs.getString("session", null)?.let { json.decodeFromString(UserSession.serializer(), it) }

        override suspend fun deleteSession() = prefs.edit().remove("session").apply()
    }
}
