/*
 * Disposable effect result that shows the system bars again on dispose. A null controller makes
 * dispose do nothing.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** 释放时恢复系统栏显示。 */
class ShowSystemBarsOnDispose(private val controller: WindowInsetsControllerCompat?) :
    DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
