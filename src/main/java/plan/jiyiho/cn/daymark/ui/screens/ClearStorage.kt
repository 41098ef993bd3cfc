package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.daymark.data.AppStorage
import plan.jiyiho.cn.daymark.data.StorageUsage

// Clears temp files or the cache, rescans usage and resets the pending clear state.
internal suspend fun clearStorage(
    kind: String,
    context: Context,
    usage: MutableState<StorageUsage>,
    clearing: MutableState<String?>,
    askClear: MutableState<String?>,
) {
    // Any kind other than "temp" clears the cache.
    if (kind == "temp") AppStorage.clearTemp(context) else AppStorage.clearCache(context)
    // Rescan after clearing so usage shows the freed space.
    usage.value = AppStorage.scan(context)
    clearing.value = null
    askClear.value = null
}
