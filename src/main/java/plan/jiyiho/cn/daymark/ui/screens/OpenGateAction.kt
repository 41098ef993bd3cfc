/*
 * Wraps the gate-fired and gate-dialog flags as a no-argument callback that calls openGate.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenGateAction(
    private val gateFired: MutableState<Boolean>,
    private val gateDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() = openGate(gateFired, gateDialog)
}
