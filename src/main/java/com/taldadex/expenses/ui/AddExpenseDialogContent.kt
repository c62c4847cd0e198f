/*
 * Renders an add-expense form as a callable composable object. The caller creates the MutableState
 * holders and passes them in, and each field reads its holder's value and writes edits straight
 * back, so the caller sees every change. The date and time buttons only raise picker flags, and
 * the chosen values are read back from date and time. On Save the form builds a category, an
 * optional note and a LocalDateTime from the holders and hands them, with the precomputed amount,
 * to onSave. Whether Save is enabled and whether the custom-label field shows are fixed per
 * instance by canSave and isOther.
 */
package com.taldadex.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldadex.expenses.data.Categories
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Scrollable form: amount, category chips, optional custom label, note, date & time, actions.
 */
@Suppress("FunctionNaming") // Compose `invoke` on extracted content
class AddExpenseDialogContent(
    private val isOther: Boolean,
    private val amountText: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val otherText: MutableState<String>,
    private val note: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
    private val date: MutableState<LocalDate>,
    private val showTimePicker: MutableState<Boolean>,
    private val time: MutableState<LocalTime>,
    private val onDismiss: () -> Unit,
    private val onSave: (Double, String, String?, LocalDateTime) -> Unit,
    private val amount: Double?,
    private val canSave: Boolean,
) {
    /**
     * Because of the invoke operator, callers write content() to draw it, and each call builds the
     * whole column from the current holder values.
     */
    @Composable
    operator fun invoke() {
        // verticalScroll keeps every field reachable when the form is taller than its container,
        // and rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Add expense",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(16.dp))

            // Keeps only digits and dots, so typing "12a.5" stores "12.5". The text is not parsed
            // here, because the numeric value arrives separately through the amount parameter.
            OutlinedTextField(
                value = amountText.value,
                onValueChange = { s ->
                    amountText.value = s.filter { it.isDigit() || it == '.' }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount (₹)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))

            Text("Category", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // FlowRow wraps the chips onto further lines when they don't fit in one row.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clicking the chip that is already selected sets the category to the empty
                // string, so a second tap clears it. Clicking a different chip replaces the
                // choice.
                Categories.all.forEach { cat ->
                    FilterChip(
                        selected = selectedCategory.value == cat,
                        onClick = { selectedCategory.value = if (selectedCategory.value == cat) "" else cat },
                        label = { Text(cat) },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
            }
            // isOther is a constructor value, so this field appears or disappears only when the
            // caller builds the content with a different flag.
            if (isOther) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = otherText.value,
                    onValueChange = { otherText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Custom label") },
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(16.dp))

            // Unlike the amount and custom label fields, this field is not singleLine, so the note
            // may span several lines.
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Note (optional)") },
            )
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width equally around the 10
                // dp spacer. Their clicks only set the picker flags to true, and nothing in this
                // class sets them back to false.
                OutlinedButton(
                    onClick = { showDatePicker.value = true },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                ) { DateButtonLabel(date) }
                Spacer(Modifier.size(10.dp))
                OutlinedButton(
                    onClick = { showTimePicker.value = true },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                ) { TimeButtonLabel(time) }
            }

            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel calls onDismiss directly and leaves every holder value as it is.
                TextButton(onDismiss) { Text("Cancel") }
                Spacer(Modifier.size(8.dp))
                // When isOther is true, the trimmed custom label becomes the category and the chip
                // selection is ignored. A note made only of spaces is passed as null. A date of 12
                // Dec 2026 and a time of 09:30 combine into 2026-12-12T09:30.
                Button(
                    onClick = {
                        val cat = if (isOther) otherText.value.trim() else selectedCategory.value
                        onSave(
                            amount!!,
                            cat,
                            note.value.trim().ifBlank { null },
                            LocalDateTime.of(date.value, time.value)
                        )
                    },
                    enabled = canSave,
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 10.dp),
                ) { Text("Save") }
            }
        }
    }
}

/** The date button's text, e.g. "12 Dec 2026". */
@Composable
fun DateButtonLabel(date: MutableState<LocalDate>) =
    Text(date.value.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)))

/** The time button's text, e.g. "09:30". */
@Composable
fun TimeButtonLabel(time: MutableState<LocalTime>) = Text(time.value.format(DateTimeFormatter.ofPattern("HH:mm")))
