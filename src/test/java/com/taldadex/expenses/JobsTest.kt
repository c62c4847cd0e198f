/*
 * Drives MainActivity under Robolectric through the texts it shows, with SupabaseServer's
 * in-memory rows as the data and GoogleAccountProvider answering sign-in. The server starts once
 * per class. Before every test, the rows are cleared, the provider is reinstalled (which resets
 * email and cancel) and the shared client's session is cleared, and only then is the activity
 * launched. addRow writes rows straight into the server under the given email's user id, so the
 * app sees them only on its next load.
 */
package com.taldadex.expenses

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldadex.expenses.data.Cycle
import com.taldadex.expenses.data.Supabase
import com.taldadex.expenses.data.previous
import com.taldadex.expenses.stubs.GoogleAccountProvider
import com.taldadex.expenses.stubs.SupabaseServer
import io.github.jan.supabase.auth.auth
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job from MainActivity, against the Google sign-in and Supabase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun launch() {
        // Rows are cleared and the provider installed before the launch, so each test starts with
        // an empty server and the default account.
        SupabaseServer.rows.clear()
        GoogleAccountProvider.install(ApplicationProvider.getApplicationContext())
        // The client outlives each test's app: start every test signed out.
        runBlocking { Supabase.client.auth.clearSession() }
        // Launched last, after the session is cleared, so the app's session check finds no session
        // and shows the sign-in screen.
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 10 s until some node contains the text (or, with shown set to false, until
     * none does); a timeout fails the test.
     */
    private fun waitFor(text: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * onNodeWithText needs exactly one full-text match, so a text that is missing or appears more
     * than once fails here.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun signIn(email: String = "ada@example.com") {
        GoogleAccountProvider.email = email
        waitFor("Sign in with Google")
        click("Sign in with Google")
        // "Settings" is a tab label, so it appears only once the signed-in tabs are shown.
        waitFor("Settings")
    }

    private fun addRow(amount: Double, category: String, day: LocalDate, note: String? = null, email: String = "ada@example.com") {
        SupabaseServer.rows += buildJsonObject {
            // Ids are built from category and day, such as Food-2024-03-06; within each test every
            // pair is distinct, so every id is unique.
            put("id", "$category-$day")
            put("user_id", SupabaseServer.userId(email))
            put("amount", amount)
            put("category", category)
            put("note", note)
            // Noon in the system zone, written with its offset in the same way the app writes its
            // own rows.
            put("spent_at", day.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString())
        }
    }

    @Test
    fun start() {
        assertSame(ApplicationProvider.getApplicationContext(), ExpensesApp.appContext)
        waitFor("Sign in with Google")
    }

    @Test
    fun signInAfterACancel() {
        GoogleAccountProvider.cancel = true
        waitFor("Sign in with Google")
        click("Sign in with Google")
        waitFor("Sign-in was cancelled.")
        click("Dismiss")
        GoogleAccountProvider.cancel = false
        signIn()
        click("Settings")
        compose.onNodeWithText("ada@example.com").assertExists()
    }

    @Test
    fun addExpense() {
        signIn()
        click("Add")
        val save = compose.onNodeWithText("Save")
        save.assertIsNotEnabled()
        compose.onNodeWithText("Amount (₹)").performTextInput("250")
        save.assertIsNotEnabled()
        click("Other")
        save.assertIsNotEnabled()
        compose.onNodeWithText("Custom label").performTextInput("Gifts")
        compose.onNodeWithText("Note (optional)").performTextInput(" Book ")
        // The test then expects " Book " to come back as "Book" and the custom label to be stored
        // as the category.
        save.assertIsEnabled().performScrollTo().performClick()
        waitFor("Save", shown = false)
        waitFor("₹250.00")
        compose.onNodeWithText("Gifts").assertExists()
        // There are two matches: the current total and the Gifts row in the category list.
        compose.onAllNodesWithText("₹250.00").assertCountEquals(2)
        val row = SupabaseServer.rows.single()
        assertEquals(listOf("Gifts", "Book"), listOf(row["category"], row["note"]).map { it!!.jsonPrimitive.content })
    }

    @Test
    fun homeComparesWithThePreviousCycle() {
        val current = Cycle.current()
        addRow(100.0, "Food", current.start)
        addRow(300.0, "Rent", current.end)
        // Start and end both fall in the current cycle, and the day before start falls in the
        // previous one. Current 400 against previous 200 gives +100.0%, and Fuel is absent from
        // the current categories.
        addRow(200.0, "Fuel", current.start.minusDays(1))
        signIn()
        waitFor("₹400.00")
        compose.onNodeWithText("Previous cycle: ₹200.00").assertExists()
        compose.onNodeWithText("Change: +100.0%").assertExists()
        compose.onNodeWithText("Fuel").assertDoesNotExist()
        // Rent (300) must be drawn above Food (100), because larger totals come first.
        val top = listOf("Rent", "Food").map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top[0] < top[1])
    }

    @Test
    fun historyListsEachCycleAndDeletes() {
        val cycles = Cycle.current().let { listOf(it, it.previous(), it.previous().previous()) }
        addRow(40.0, "Food", cycles[0].start, "Lunch")
        addRow(60.0, "Travel", cycles[2].start, "Taxi")
        signIn()
        click("History")
        waitFor("Taxi")
        cycles.forEach { compose.onNodeWithText(it.label).assertExists() }
        // History lists newest first, so the first Delete belongs to Lunch in the current cycle
        // and the second to Taxi two cycles back; the empty middle cycle has no Delete.
        compose.onAllNodesWithText("Delete")[1].performClick()
        waitFor("Taxi", shown = false)
        assertEquals("Food", SupabaseServer.rows.single()["category"]!!.jsonPrimitive.content)
        compose.onNodeWithText("Lunch", substring = true).assertExists()
    }

    @Test
    fun signOutThenAnotherAccountSeesNoneOfTheFirst() {
        addRow(40.0, "Food", LocalDate.now(), "Lunch")
        addRow(90.0, "Fuel", LocalDate.now(), "Diesel", "bob@example.com")
        signIn()
        click("History")
        waitFor("Lunch")
        click("Settings")
        click("Sign out")
        signIn("bob@example.com")
        click("History")
        waitFor("Diesel")
        // After signing out and signing in as bob, only bob's row shows, because the server
        // returns only the rows of the caller's user id.
        compose.onNodeWithText("Lunch", substring = true).assertDoesNotExist()
    }

    @Test
    fun refreshShowsRowsAddedOnTheServer() {
        signIn()
        // With no rows the current total reads ₹0.00; a row added afterwards appears only after
        // Refresh.
        waitFor("₹0.00")
        addRow(75.0, "Food", LocalDate.now())
        click("Refresh")
        waitFor("₹75.00")
    }

    @Test
    fun errorShowsAndIsDismissed() {
        signIn()
        // With the server stopped, the refresh fails and its message is expected to contain
        // "Failed to connect". start() in finally reopens the same port, which the client took at
        // creation, so later tests can reach the server.
        SupabaseServer.stop()
        try {
            click("Refresh")
            waitFor("Failed to connect")
            click("Dismiss")
            compose.onNodeWithText("Dismiss").assertDoesNotExist()
        } finally {
            SupabaseServer.start()
        }
    }

    companion object {
        /**
         * start() sets the url and key properties that the client reads when it is created, so it
         * runs before the first test creates the client.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = SupabaseServer.start()

        @AfterClass
        @JvmStatic
        fun stopServer() {
            SupabaseServer.stop()
        }
    }
}
