package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Placeholder grid of two rows of two card skeletons.
@Composable
private fun MarketSkeleton() {
    val ds = LocalDaymark.current
    val cardShape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        repeat(2) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(2) {
                    // weight(1f) on both cards splits the row equally after the 10dp gap. Clip
                    // comes before background so the paper1 fill takes the rounded corners, and
                    // the border reuses the same shape.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(cardShape)
                            .background(ds.paper1)
                            .border(1.dp, ds.line, cardShape),
                    ) {
                        // This fixed 96dp block fills the card width, and the card's clip rounds
                        // its top corners.
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(96.dp)
                                .background(ds.paper2),
                        )
                        Column(modifier = Modifier.padding(10.dp)) {
                            // CircleShape on an 11dp-tall bar rounds both ends fully. Its width is
                            // 70% of the card width left inside the 10dp padding.
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.7f)
                                    .height(11.dp)
                                    .clip(CircleShape)
                                    .background(ds.paper3),
                            )
                            Spacer(Modifier.height(7.dp))
                            // This second bar is shorter and narrower (45%), so the two lines
                            // differ in length.
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.45f)
                                    .height(9.dp)
                                    .clip(CircleShape)
                                    .background(ds.paper2),
                            )
                        }
                    }
                }
            }
        }
    }
}
