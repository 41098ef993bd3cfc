package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

@Composable
private fun RailNavRow(
  label: String,
  onClick: () -> Unit,
  value: String? = null,
  first: Boolean = false,
  accent: Boolean = false,
) {
  val tk = localDaymark.current
  // Nav row: a Hairline seam above every row except the first, then a 42dp row with the
  // 13sp label, an optional 11sp value readout in ink-2 and a 14sp ink-3 chevron.
  val interaction = remember { MutableInteractionSource() }
  // The same remembered source feeds both the haptic hook and pressable, so both react to the same
  // presses across recompositions.
  interaction.pressHaptic()
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The first row has no seam, so a group of rows starts without a line above it.
    if (!first) Hairline()
    // The whole 42dp row band is the press target.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .pressable(interaction, pressedScale = 0.995f, onClick = onClick)
        .height(42.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The weighted label takes all leftover width, pushing the value and chevron to the end.
      Text(
        label,
        modifier = Modifier.weight(1f),
        fontSize = 13.sp,
        color = if (accent) tk.accent else tk.ink0,
      )
      // A null value drops both the readout and its 6dp gap.
      if (value != null) {
        Text(value, fontSize = 11.sp, color = tk.ink2)
        Spacer(Modifier.width(6.dp))
      }
      Text("›", fontSize = 14.sp, color = tk.ink3)
    }
  }
}

/**
 * Switch - a 38x22dp capsule: accent fill and border when on, paper-2 fill with a
 * strong line border when off, with a 16dp paper-1 knob that slides 16dp when checked.
 */
@Composable
private fun RailSwitch(checked: Boolean, modifier: Modifier = Modifier) {
  val tk = localDaymark.current
  // Knob offset animates between 0dp and 16dp over 200ms. If checked flips mid-slide, it retargets
  // from its current position rather than jumping.
  val knob by animateDpAsState(
    targetValue = if (checked) 16.dp else 0.dp,
    animationSpec = tween(200, easing = easeOut),
    label = "railSwitch",
  )
  // Clipping before background keeps the fill inside the capsule. The border is given CircleShape
  // separately so its outline matches.
  Box(
    modifier = modifier
      .size(width = 38.dp, height = 22.dp)
      .clip(CircleShape)
      .background(if (checked) tk.accent else tk.paper2)
      .border(1.dp, if (checked) tk.accent else tk.lineStrong, CircleShape),
    contentAlignment = Alignment.CenterStart,
  ) {
    // Knob x is 2dp unchecked and 18dp checked (2 + 16). CenterStart centres it vertically,
    // leaving 3dp above and below ((22 - 16) / 2).
    Box(
      modifier = Modifier
        .offset(x = (2.dp + knob))
        .size(16.dp)
        .clip(CircleShape)
        .background(tk.paper1),
    )
  }
}
