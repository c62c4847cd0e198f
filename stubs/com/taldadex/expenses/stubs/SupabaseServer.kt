// Stand-in for Supabase (Auth + PostgREST), a server that can't be had here: a small working
// replacement on 127.0.0.1 for exactly the calls that the app makes, with users, sessions and the
// `expenses` rows of supabase/schema.sql kept in memory.
package com.taldadex.expenses.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object SupabaseServer {
    private val userIds = ConcurrentHashMap<String, String>() // email -> user id
    private val sessions = ConcurrentHashMap<String, String>() // access token -> user id
    val rows = CopyOnWriteArrayList<JsonObject>()
    private var server: HttpServer? = null
    private var port = 0

    /** Starts it (on the port it had before, if any) and points the app's Supabase setting at it. */
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
        port = server!!.address.port
        System.setProperty("supabase.url", "http://127.0.0.1:$port")
        System.setProperty("supabase.key", "local-anon-key")
    }

    fun stop() = server?.stop(0)

    /** The id of the user that signs in as [email]. */
    fun userId(email: String): String = userIds.getOrPut(email) { UUID.randomUUID().toString() }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let(sessions::get)
        val (status, answer) = when {
            exchange.requestURI.path == "/auth/v1/token" && query["grant_type"] == "id_token" -> signIn(body)
            user == null -> 401 to error("invalid JWT: no such session")
            exchange.requestURI.path == "/auth/v1/logout" -> { sessions.remove(token); 204 to null }
            exchange.requestURI.path == "/rest/v1/expenses" -> expenses(exchange.requestMethod, query, body, user)
            else -> 404 to error("not found")
        }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(message: String) = buildJsonObject { put("message", message) }

    /** Google ID-token sign-in: the token's nonce must be the SHA-256 hex of the raw nonce beside it. */
    private fun signIn(body: String): Pair<Int, JsonElement> {
        val request = Json.parseToJsonElement(body).jsonObject
        val idToken = request["id_token"]!!.jsonPrimitive.content
        // Only the provider and nonce are checked; unlike Supabase, this stub does not verify the
        // token's signature, issuer, audience or expiry.
        val claims = Json.parseToJsonElement(Base64.getUrlDecoder().decode(idToken.split(".")[1]).decodeToString()).jsonObject
        val rawNonce = request["nonce"]?.jsonPrimitive?.content.orEmpty()
        val hashed = MessageDigest.getInstance("SHA-256").digest(rawNonce.toByteArray()).joinToString("") { "%02x".format(it) }
        if (request["provider"]?.jsonPrimitive?.content != "google" || claims["nonce"]?.jsonPrimitive?.content != hashed) {
            return 400 to error("Nonces mismatch")
        }
        val email = claims["email"]!!.jsonPrimitive.content
        val id = userId(email)
        // Access tokens are random UUIDs rather than JWTs and never expire here. The refresh token
        // is never accepted, so a refresh request gets 401.
        val accessToken = UUID.randomUUID().toString()
        sessions[accessToken] = id
        return 200 to buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("refresh_token", UUID.randomUUID().toString())
            putJsonObject("user") {
                put("id", id)
                put("aud", "authenticated")
                put("role", "authenticated")
                put("email", email)
            }
        }
    }

    /** PostgREST on `expenses`, each call limited to the caller's own rows (the schema's row-level security). */
    private fun expenses(method: String, query: Map<String, String>, body: String, user: String): Pair<Int, JsonElement?> {
        val own = rows.filter { it["user_id"]?.jsonPrimitive?.content == user }
        return when (method) {
            "GET" -> {
                // order=column.direction[.nulls]; the app orders by its timestamp column.
                val (column, direction) = query["order"]?.split(".") ?: listOf("spent_at", "asc")
                // Unlike PostgREST, only order is read here; select and filters are ignored, and
                // the order column must hold timestamps.
                val ascending = own.sortedBy { OffsetDateTime.parse(it[column]!!.jsonPrimitive.content).toInstant() }
                200 to JsonArray(if (direction == "desc") ascending.reversed() else ascending)
            }
            "POST" -> {
                rows += Json.parseToJsonElement(body).jsonArray.map {
                    JsonObject(it.jsonObject + mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "user_id" to JsonPrimitive(user)))
                }
                201 to null
            }
            "DELETE" -> {
                val id = query["id"]?.removePrefix("eq.")
                rows.removeAll(own.filter { it["id"]?.jsonPrimitive?.content == id }.toSet())
                204 to null
            }
            else -> 405 to error("method not allowed")
        }
    }
}
