package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Section heading row with a fixed title on the left and s on the right.
 */
@Composable
private fun DetailCommentHead(s: String) {
    val colors = LocalDaymark.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3×15dp rounded bar in the gold fill marks the heading.
        Box(
            Modifier.size(3.dp, 15.dp).clip(RoundedCornerShape(2.dp)).background(colors.goldFill),
        )
        Spacer(Modifier.width(9.dp))
        Text("评论", color = colors.ink0, fontSize = 16.sp, fontFamily = DaymarkFonts.display)
        // Weight 1f gives this text all the width left after the bar and title, so End alignment
        // pins s to the row's right edge, and the 8dp start padding keeps it off the title.
        Text(
            s,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = colors.ink2,
            fontSize = 10.sp,
            fontFamily = DaymarkFonts.mono,
            textAlign = TextAlign.End,
        )
    }
}
