/*
 * Keeps two white icon lambdas as single shared instances, so callers reuse the same lambda
 * instead of building a new one. Both draw vector icons from DaymarkIcons with a fixed size and
 * tint.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons

internal object ComposableSingletonsChatScreen {
    /**
     * Drawn at 15.dp, slightly smaller than the 16.dp closeIcon below.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = DaymarkIcons.back,
            contentDescription = "关闭",
            modifier = Modifier.size(15.dp),
            tint = Color.White
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = DaymarkIcons.close,
            contentDescription = "关闭",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }
}
