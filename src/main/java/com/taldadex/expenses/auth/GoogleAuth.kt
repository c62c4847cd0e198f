/*
 * Signs the user in to Supabase with a Google account through Android's Credential Manager. signIn
 * makes a random nonce and puts its SHA-256 hex digest into the Google ID-token request. It then
 * shows the account sheet and passes the returned ID token, along with the raw nonce, to
 * Supabase's ID-token sign-in. No errors are caught here, so a cancelled sheet, a failed parse or
 * a rejected sign-in reaches the caller.
 */
package com.taldadex.expenses.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.taldadex.expenses.data.Supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import java.security.MessageDigest
import java.util.UUID

object GoogleAuth {
    // Web OAuth client ID.
    private const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** Opens the native Google sheet and signs in to Supabase with the returned ID token. */
    suspend fun signIn(context: Context) {
        // The hashed nonce goes to Google; Supabase gets the raw one.
        val rawNonce = UUID.randomUUID().toString()
        val hashedNonce = sha256(rawNonce)

        // Offers every Google account on the device, not only ones that already authorized this
        // app, and never signs in without a tap.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .setNonce(hashedNonce)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(context)
        // Suspends while the sheet is shown; a cancel or no available account throws before
        // Supabase is ever called.
        val result = credentialManager.getCredential(context, request)
        val googleIdToken = GoogleIdTokenCredential.createFrom(result.credential.data).idToken

        Supabase.client.auth.signInWith(IDToken) {
            idToken = googleIdToken
            provider = Google
            nonce = rawNonce
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each byte becomes two lowercase hex digits, so the digest string is always 64 characters
        // long.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
