/*
 * Writing the fixed key into the Compose MutableState makes composables that read it recompose.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.compose.runtime.MutableState

class SetPrefSectionTask(private val key: String, private val prefSection: MutableState<String>) {
    fun run() {
        prefSection.value = key
    }
}
