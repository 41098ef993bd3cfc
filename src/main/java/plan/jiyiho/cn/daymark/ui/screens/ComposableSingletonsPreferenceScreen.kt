package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsPreferenceScreen {
    /**
     * Three separate instances render the same StorageTag label; each is reused wherever
     * referenced.
     */
    internal val `lambda$78070095`: @Composable () -> Unit = {
        StorageTag("不可清理")
    }

    internal val `lambda$1346740174`: @Composable () -> Unit = {
        StorageTag("不可清理")
    }

    internal val `lambda$1835697233`: @Composable () -> Unit = {
        StorageTag("不可清理")
    }
}
