/*
 * Disposable-effect result that deletes its file on dispose; a null file leaves nothing to delete.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

/** 离开组合时删除该文件 */
internal class DeleteFileOnDispose(private val file: File?) : DisposableEffectResult {
    override fun dispose() {
        file?.delete()
    }
}
