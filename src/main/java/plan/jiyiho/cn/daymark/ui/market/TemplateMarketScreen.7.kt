package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Empty-state view shown when there are no member templates.
@Composable
private fun MemberEmpty() {
    // Colors come from the nearest Daymark theme provider, so the icon tint and label color follow
    // its palette.
    val c = LocalDaymark.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 78.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so a null contentDescription makes screen readers announce only
        // the label below it.
        Icon(
            DaymarkIcons.crown,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = c.ink3,
        )
        // Leaves a 10dp gap between the 30dp icon and the label.
        Spacer(Modifier.height(10.dp))
        Text(
            "\u8fd8\u6ca1\u6709\u4f1a\u5458\u6a21\u677f",
            color = c.ink2,
            fontSize = 12.5.sp,
            letterSpacing = 0.4.sp,
        )
    }
}
