/*
 * Exposes a busy flag and forwards launch to the supplied open callback.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

class PublishImagePicker(
    val busy: MutableState<Boolean>,
    private val open: () -> Unit,
) {
    fun launch() {
        open()
    }
}
