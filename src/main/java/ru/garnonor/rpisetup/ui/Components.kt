/*
 * Small Compose building blocks shared by the screens: section cards and titles, hint and warning
 * text, text, number, checkbox and dropdown fields, a scrolling monospace block and a connection
 * badge. Values come in from the caller and edits leave only through callbacks; NumberField's
 * typed text and DropdownField's open flag are the only state held here.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Colour of hints and secondary labels. */
val HintColor = Color(0xFF8A8F98)

/** Colour of a scan hit that looks like a Raspberry Pi. */
val piColor = Color(0xFF2E7D32)

@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // Children are laid out with 12 dp padding and 8 dp between them.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun Hint(text: String) {
    Text(text, color = HintColor, fontSize = 12.sp)
}

@Composable
fun WarningText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    hint: String? = null,
    placeholder: String? = null,
) {
    // Placeholder and supporting text are passed only when given, so the field draws no empty
    // slots for them.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = hint?.let { { Text(it) } },
        singleLine = true,
    )
}

/** Integer field: digits only; a value outside [range] is not passed on. */
@Composable
fun NumberField(
    label: String,
    value: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    range: IntRange = 0..65535,
) {
    // Keyed on value: a new value from the caller resets the text, while typed text that is empty
    // or out of range stays on screen without reaching the caller.
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { t ->
            text = t.filter { it.isDigit() }.take(9)
            text.toIntOrNull()?.takeIf { it in range }?.let(onChange)
        },
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
fun CheckRow(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}

@Composable
fun <T> DropdownField(label: String, value: T, options: List<T>, display: (T) -> String, onSelect: (T) -> Unit) {
    // Local to this field, so each dropdown opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, color = HintColor, fontSize = 12.sp)
        Box {
            OutlinedButton(onClick = { open = true }) { Text(display(value)) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(display(option)) }, onClick = { open = false; onSelect(option) })
                }
            }
        }
    }
}

@Composable
fun MonoBlock(text: String, modifier: Modifier = Modifier, height: Int) {
    // Height is fixed in dp from the Int; text scrolls in both directions, with the padding
    // applied inside the scrolled area.
    Box(
        modifier.fillMaxWidth().height(height.dp).background(Color(0xFF0E1015))
            .verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()).padding(8.dp),
    ) {
        Text(text, color = Color(0xFFD8DEE9), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
fun StatusBadge(connected: Boolean, label: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A 12 dp dot, green when connected and red otherwise; the label after the text appears
        // only when non-null.
        Box(Modifier.size(12.dp).background(if (connected) piColor else Color(0xFFC62828), CircleShape))
        Text(if (connected) "Подключено" else "Не подключено")
        label?.let { Text(it, color = HintColor) }
    }
}
