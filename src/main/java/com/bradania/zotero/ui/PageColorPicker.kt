/*
 * Renders a page colour chooser: a row of preset swatches plus a Custom swatch and two footer
 * lines, and a dialog with red, green and blue sliders for picking any colour. PageColorPicker
 * holds one saved flag for whether that dialog is open. A preset click reports the preset straight
 * to onChoose, while the Custom swatch only sets the flag. The dialog seeds its three channel
 * values from the current colour, and on confirm the combined rgb goes back through
 * PageColor.fromRgb to onChoose and the flag is cleared. The touch flag switches spacing and width
 * rules throughout.
 */
package com.bradania.zotero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Page colour picker: the preset swatches plus a Custom swatch that opens the
// sliders dialog.

private val SWATCH = 32.dp

/**
 * Red appears at both ends so the sweep gradient closes around the circle without a seam where its
 * last and first colours meet.
 */
private val HUES = listOf(
    Color.Red, Color.Yellow, Color.Green, Color.Cyan,
    Color.Blue, Color.Magenta, Color.Red,
)

@Composable
fun PageColorPicker(
    current: PageColor,
    words: PageColorWords,
    touch: Boolean,
    onChoose: (PageColor) -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation; both
    // dismissing and confirming set it back to false.
    var custom by rememberSaveable { mutableStateOf(false) }

    Column(if (touch) Modifier.fillMaxWidth().padding(top = 10.dp) else Modifier.fillMaxWidth(), verticalArrangement = if (touch) Arrangement.Top else Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(words.title, style = MaterialTheme.typography.bodyLarge)
        Row(if (touch) Modifier.padding(top = 8.dp) else Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each preset is marked selected only when it equals current, and clicking it reports
            // that preset without opening anything.
            for (preset in PageColor.PRESETS) {
                PageColorSwatch(
                    words.name(preset.kind),
                    current == preset,
                    Role.RadioButton,
                    "settings.page_color.${preset.analyticsWord}",
                    touch,
                    { onChoose(preset) },
                ) {
                    Box(modifier = Modifier.size(SWATCH).background(Color(preset.argb), CircleShape))
                }
            }
            // This cell uses Role.Button instead of RadioButton because clicking it opens the
            // dialog rather than choosing a colour. It shows as selected whenever the current
            // colour is custom.
            PageColorSwatch(
                words.name(PageColor.Kind.CUSTOM),
                current.isCustom,
                Role.Button,
                "settings.page_color.custom",
                touch,
                { custom = true },
            ) {
                Box(
                    modifier = Modifier.size(SWATCH).background(brush = Brush.sweepGradient(HUES), shape = CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A custom colour is drawn as an inner circle 8 dp smaller (24 dp inside 32
                    // dp), leaving a 4 dp ring of the hue wheel visible around it.
                    if (current.isCustom) {
                        Box(modifier = Modifier.size(SWATCH - 8.dp).background(Color(current.argb), CircleShape))
                    }
                }
            }
        }
        Column(modifier = if (touch) Modifier.padding(top = 6.dp) else Modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(words.footer, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(words.readable, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    if (custom) {
        // Seeding with current.rgb makes the sliders open at the colour already in use, whether
        // preset or custom.
        PageColorSlidersDialog(
            initial = current.rgb,
            words = words,
            touch = touch,
            onDismiss = { custom = false },
            onChoose = { rgb ->
                onChoose(PageColor.fromRgb(rgb))
                custom = false
            },
        )
    }
}

@Composable
private fun PageColorSwatch(
    name: String,
    selected: Boolean,
    role: Role,
    tag: String,
    touch: Boolean,
    onClick: () -> Unit,
    fill: @Composable () -> Unit,
) {
    // Touch cells only cap width at 72 dp and pad vertically. Otherwise width is held between 56
    // and 80 dp, and the clip comes before selectable so the click indication stays inside 8 dp
    // rounded corners.
    val cellModifier = if (touch) {
        Modifier
            .widthIn(max = 72.dp)
            .selectable(selected = selected, role = role, onClick = onClick)
            .testTag(tag)
            .padding(vertical = 4.dp)
    } else {
        Modifier
            .widthIn(min = 56.dp, max = 80.dp)
            .clip(RoundedCornerShape(8.dp))
            .selectable(selected = selected, role = role, onClick = onClick)
            .testTag(tag)
            .padding(4.dp)
    }
    Column(modifier = cellModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.clip(CircleShape).border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), CircleShape), contentAlignment = Alignment.TopStart) { fill() }
            if (selected) {
                // The tick sits on the swatch's bottom-end corner, pushed 4 dp outward, on a white
                // disc so it stays visible over any fill. It has no description because the
                // selectable modifier already exposes the selected state.
                Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp).background(Color.White, CircleShape), tint = MaterialTheme.colorScheme.primary)
            }
        }
        Text(
            name,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** Custom-colour dialog: a live sample swatch above three 0…255 sliders
 *  with their numeric values. */
@Composable
fun PageColorSlidersDialog(
    initial: Int,
    words: PageColorWords,
    touch: Boolean,
    onDismiss: () -> Unit,
    onChoose: (Int) -> Unit,
) {
    // channels splits the packed value into a triple that is used only as starting state. remember
    // has no keys, so a new initial while the dialog is shown does not reset the sliders.
    val start = PageColor.channels(initial)
    var red by remember { mutableIntStateOf(start.first) }
    var green by remember { mutableIntStateOf(start.second) }
    var blue by remember { mutableIntStateOf(start.third) }
    // rgb is recomputed on every recomposition from the three channel states. previewed goes
    // through fromRgb, so the sample shows the same argb that the chosen PageColor would carry.
    val rgb = PageColor.rgbOf(red, green, blue)
    val previewed = PageColor.fromRgb(rgb)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChoose(rgb) }) { Text(words.ok) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(words.cancel) } },
        title = { Text(words.title) },
        text = {
            Column(if (touch) Modifier else Modifier.width(320.dp), verticalArrangement = if (touch) Arrangement.Top else Arrangement.spacedBy(4.dp)) {
                // Black "Aa" on the chosen colour lets the user judge how readable text will be on
                // it, matching the readable note below.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(previewed.argb))
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                        .testTag("settings.page_color.custom.sample"),
                    contentAlignment = Alignment.Center,
                ) { Text("Aa", style = MaterialTheme.typography.headlineSmall, color = Color.Black) }
                if (touch) {
                    Spacer(Modifier.height(8.dp))
                }
                // Each slider writes back only its own channel. Its label also forms its test tag,
                // such as "settings.page_color.custom.R".
                ChannelSlider("R", red) { red = it }
                ChannelSlider("G", green) { green = it }
                ChannelSlider("B", blue) { blue = it }
                Text(words.readable, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}

@Composable
private fun ChannelSlider(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(20.dp))
        // Slider reports floats, so the value is rounded to the nearest whole number and clamped
        // to 0..255 before reaching the channel state, for example 127.6 becomes 128.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt().coerceIn(0, 255)) },
            valueRange = 0f..255f,
            modifier = Modifier.weight(1f).testTag("settings.page_color.custom.$label"),
        )
        // A monospace font and a fixed 36 dp width keep the slider's width steady as the number
        // changes between one digit, as in "9", and three, as in "255".
        Text(value.toString(), style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace, modifier = Modifier.width(36.dp).padding(start = 6.dp))
    }
}
