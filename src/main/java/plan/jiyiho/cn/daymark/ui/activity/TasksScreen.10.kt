package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

private fun MutableState<String>.assignValue(value: String) {
    this.value = value
}

// Check mark with a label; a muted mark is faded, a golden one is tinted gold.
@Composable
private fun DoneMark(label: String, muted: Boolean = false, golden: Boolean = false) {
    val colors = LocalDaymark.current
    // Muted wins over golden: when both are set, the mark uses ink3 and the gold tint is never
    // applied.
    val tint = if (muted) colors.ink3 else {
        if (golden) {
            colors.gold
        } else colors.ink2
    }
    // The 62dp minimum width with End arrangement pushes short labels to the right edge, so marks
    // in a column line up. Muted rows are also faded to 0.6 alpha.
    Row(
        modifier = Modifier
            .defaultMinSize(minWidth = 62.dp)
            .alpha(if (muted) 0.6f else 1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, so the label text alone is announced.
        Icon(
            DaymarkIcons.check,
            null,
            Modifier.size(13.dp),
            tint,
        )
        Spacer(Modifier.width(5.dp))
        Text(label, color = tint, fontSize = 11.5.sp, maxLines = 1)
    }
}
