/*
 * Holds one shared composable lambda that draws a white 16.dp close icon, labelled for screen
 * readers with a close-preview description.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons

internal object ComposableSingletonsPhotoPickerScreen {
    /**
     * Accessibility services read out the contentDescription text; the size and tint match
     * closeIcon in the chat singletons.
     */
    internal val closePreviewIcon: @Composable () -> Unit = {
        Icon(
            imageVector = DaymarkIcons.close,
            contentDescription = "关闭预览",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }
}
