package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

// Window bounds of photo thumbnails, keyed by anchor key.
internal object PhotoAnchorStore {
    /**
     * Snapshot state map, so composables reading rect() recompose when a bound changes.
     */
    private val rects = mutableStateMapOf<String, Rect>()
    fun rect(key: String): Rect? = rects[key]
    fun put(key: String, rect: Rect) {
        rects[key] = rect
    }
    fun clear(key: String) {
        rects.remove(key)
    }
}
