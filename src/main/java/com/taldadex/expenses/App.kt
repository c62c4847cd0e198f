/*
 * Draws the app from one AppViewModel. App shows a spinner until the session check is done, then
 * either the sign-in screen or the tabs, with any error dialog on top. Home and History only read
 * vm.state, and they call back into the view model to refresh and delete. AddExpense keeps the
 * form's values and its pickers, hands them to AddExpenseDialogContent, and saves through
 * vm.addExpense, passing its own close callback along.
 */
package com.taldadex.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.taldadex.expenses.data.Categories
import com.taldadex.expenses.data.Cycle
import com.taldadex.expenses.ui.AddExpenseDialogContent
import com.taldadex.expenses.ui.AppViewModel
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Entries appear in the bottom bar in declaration order, each with its label as the text.
 */
private enum class Tab(val label: String) { Home("Home"), History("History"), Settings("Settings") }

/**
 * Converts between LocalDate epoch days and the date picker's milliseconds; for example, 6 Mar
 * 2024 is epoch day 19788, which is 1,709,683,200,000 ms.
 */
private const val DAY_MILLIS = 86_400_000L
/**
 * Month names are in English whatever the device locale, as in 5 Mar 2024, 10:15.
 */
private val stamp = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH)

/**
 * Prints two decimals with no grouping, so 1234.5 becomes ₹1234.50; the number follows the default
 * format locale.
 */
private fun money(amount: Double) = "₹%.2f".format(amount)

/** Progress until the session is checked, then the sign-in screen or the signed-in tabs. */
@Composable
fun App(vm: AppViewModel = viewModel()) {
    val state = vm.state
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // The session check is tested first, so neither the sign-in screen nor the tabs appear
            // while it is still unknown whether a session exists.
            when {
                !state.sessionChecked -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                !state.signedIn -> SignIn(vm)
                else -> Tabs(vm)
            }
            // Placed after the screen inside the same Surface, so it shows over any of the three;
            // it goes away once clearError leaves error null.
            state.error?.let {
                AlertDialog(
                    onDismissRequest = vm::clearError,
                    confirmButton = { TextButton(vm::clearError) { Text("Dismiss") } },
                    text = { Text(it) },
                )
            }
        }
    }
}

@Composable
private fun SignIn(vm: AppViewModel) {
    // Read here because LocalContext is only available during composition; the click lambda uses
    // it later.
    val context = LocalContext.current
    Column(Modifier.fillMaxSize(), Arrangement.spacedBy(24.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text("Expenses", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // While signingIn is set, a spinner replaces the button, so a second sign-in can't be
        // started.
        if (vm.state.signingIn) CircularProgressIndicator() else Button({ vm.signIn(context) }) { Text("Sign in with Google") }
    }
}

@Composable
private fun Tabs(vm: AppViewModel) {
    // Plain remember: both values start over at Home and closed whenever Tabs enters composition
    // again, for example after signing out and back in.
    var tab by remember { mutableStateOf(Tab.Home) }
    var adding by remember { mutableStateOf(false) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { NavigationBarItem(tab == it, { tab = it }, icon = {}, label = { Text(it.label) }) }
            }
        },
        floatingActionButton = { ExtendedFloatingActionButton({ adding = true }) { Text("Add") } },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            if (vm.state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            when (tab) {
                Tab.Home -> Home(vm)
                Tab.History -> History(vm)
                Tab.Settings -> {
                    Text(vm.state.userEmail.orEmpty())
                    Button(vm::signOut) { Text("Sign out") }
                }
            }
        }
    }
    if (adding) AddExpense(vm) { adding = false }
}

@Composable
private fun Home(vm: AppViewModel) {
    val state = vm.state
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(state.currentBucket?.cycle?.label.orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        TextButton(vm::refresh) { Text("Refresh") }
    }
    Text(money(state.currentTotal), fontSize = 32.sp)
    Text("Previous cycle: ${money(state.previousTotal)}")
    // Nothing is shown when changePercent is null; otherwise the value is signed with one decimal,
    // so 100.0 gives +100.0% and -12.34 gives -12.3%.
    state.changePercent?.let { Text("Change: %+.1f%%".format(it)) }
    // The scale for the bars is the largest total, or 1.0 when there are no buckets or all totals
    // are zero, which keeps the division below finite.
    val max = state.chartBuckets.maxOfOrNull { it.total }?.takeIf { it > 0 } ?: 1.0
    Row(Modifier.fillMaxWidth().height(140.dp).padding(vertical = 12.dp), verticalAlignment = Alignment.Bottom) {
        state.chartBuckets.forEach {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Height is 90·total/max dp, so the largest bar is 90 dp and fits inside the 140
                // dp row less its 24 dp of padding; totals of 200 and 400 give 45 dp and 90 dp.
                Box(Modifier.width(20.dp).height((90 * it.total / max).dp).background(MaterialTheme.colorScheme.primary))
                Text(it.cycle.shortLabel, fontSize = 12.sp)
            }
        }
    }
    state.categoryTotals.forEach { (category, total) ->
        Row { Text(category, Modifier.weight(1f)); Text(money(total)) }
    }
}

@Composable
private fun History(vm: AppViewModel) {
    // Buckets come oldest first, so this reversed view puts the newest cycle at the top without
    // copying the list.
    vm.state.buckets.asReversed().forEach { bucket ->
        Row(Modifier.padding(top = 12.dp)) {
            Text(bucket.cycle.label, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(money(bucket.total), fontWeight = FontWeight.Bold)
        }
        bucket.expenses.forEach { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${money(e.amount)} · ${e.category}")
                    // listOfNotNull drops a missing note and leaves just the local time, giving
                    // either "Lunch · 6 Mar 2024, 12:00" or "6 Mar 2024, 12:00".
                    Text(listOfNotNull(e.note, Cycle.localDateTimeOf(e.spentAt).format(stamp)).joinToString(" · "), fontSize = 12.sp)
                }
                TextButton({ vm.deleteExpense(e.id) }) { Text("Delete") }
            }
        }
    }
}

/** The add form in a dialog; it owns the form's states, so they start empty each time it opens. */
@Composable
private fun AddExpense(vm: AppViewModel, close: () -> Unit) {
    val amountText = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val otherText = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val showDatePicker = remember { mutableStateOf(false) }
    val date = remember { mutableStateOf(LocalDate.now()) }
    val showTimePicker = remember { mutableStateOf(false) }
    // Seconds and nanoseconds are cleared so that the stored time matches what the time picker
    // shows, since the picker works in whole minutes.
    val time = remember { mutableStateOf(LocalTime.now().withSecond(0).withNano(0)) }
    val isOther = category.value == Categories.OTHER
    val amount = amountText.value.toDoubleOrNull()
    // Saving needs a positive number, a chosen category and, for Other, a non-blank label. "250"
    // with no category gives false, "0" or "abc" gives false, and "250" with Other and "Gifts"
    // gives true.
    val canSave = amount != null && amount > 0 && category.value.isNotEmpty() && (!isOther || otherText.value.isNotBlank())
    Dialog(close) {
        Surface(shape = MaterialTheme.shapes.large) {
            // The form's MutableState objects themselves go in, so the content edits them in
            // place; the four values it hands back are forwarded in order to vm.addExpense
            // together with close.
            AddExpenseDialogContent(
                isOther, amountText, category, otherText, note, showDatePicker, date, showTimePicker, time, close,
                { a, c, n, t -> vm.addExpense(a, c, n, t, close) }, amount, canSave,
            )()
        }
    }
    if (showDatePicker.value) {
        // This state exists only while the picker is shown, so it starts from the form's date each
        // time the picker opens; epoch day times DAY_MILLIS is UTC midnight, the form in which the
        // picker takes its millis.
        val picker = rememberDatePickerState(date.value.toEpochDay() * DAY_MILLIS)
        DatePickerDialog({ showDatePicker.value = false }, {
            TextButton({
                // A null selection keeps the old date; the division turns the picker's
                // UTC-midnight millis back into the exact epoch day.
                picker.selectedDateMillis?.let { date.value = LocalDate.ofEpochDay(it / DAY_MILLIS) }
                showDatePicker.value = false
            }) { Text("OK") }
        }) { DatePicker(picker) }
    }
    if (showTimePicker.value) {
        // Starts at the form's hour and minute each time the picker opens, because the state is
        // forgotten when the picker closes.
        val picker = rememberTimePickerState(time.value.hour, time.value.minute)
        AlertDialog({ showTimePicker.value = false }, {
            TextButton({
                time.value = LocalTime.of(picker.hour, picker.minute)
                showTimePicker.value = false
            }) { Text("OK") }
        }, text = { TimePicker(picker) })
    }
}
