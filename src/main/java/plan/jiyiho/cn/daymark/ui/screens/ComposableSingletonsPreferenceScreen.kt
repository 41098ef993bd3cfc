/*
 * Holds three composable lambdas, each rendering a StorageTag with the same not-clearable label,
 * kept as separate fields even though their content is identical.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsPreferenceScreen {
    internal val photosNotClearableTag: @Composable () -> Unit = {
        StorageTag("不可清理")
    }

    internal val databaseNotClearableTag: @Composable () -> Unit = {
        StorageTag("不可清理")
    }

    internal val apkNotClearableTag: @Composable () -> Unit = {
        StorageTag("不可清理")
    }
}
