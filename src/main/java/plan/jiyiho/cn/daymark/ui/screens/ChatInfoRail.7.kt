package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// A row that pairs a label with a switch, with an optional hairline divider above it.
@Composable
private fun RailSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    hideHairline: Boolean = false,
) {
    val colors = LocalDaymark.current
    // Remembered so the same source survives recomposition; pressHaptic and pressable must share
    // it, or haptics would not track this row's presses.
    val rowSource = remember { MutableInteractionSource() }
    pressHaptic(rowSource)

    Column {
        if (!hideHairline) Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressable(
                    interactionSource = rowSource,
                    pressedScale = 0.995f,
                    onClick = { onCheckedChange(!checked) },
                )
                .height(42.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes the leftover width, pushing the switch to the row's end.
            Text(
                label,
                color = colors.ink1,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // Only the state is passed here, so toggling goes through the row's click, which flips
            // the current value.
            RailSwitch(checked = checked)
        }
    }
}
