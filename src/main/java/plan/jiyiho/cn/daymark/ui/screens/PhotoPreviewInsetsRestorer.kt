/*
 * DisposableEffect result that shows the system bars again on disposal; a null controller makes
 * disposal do nothing.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class PhotoPreviewInsetsRestorer(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
