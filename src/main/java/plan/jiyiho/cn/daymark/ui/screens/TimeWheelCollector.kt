/*
 * Handles each wheel value from a flow, storing it in wheelValue and passing it to onValue on
 * every emission.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class TimeWheelCollector(
    private val last: Ref.IntRef,
    private val softTick: () -> Unit,
    private val wheelValue: MutableIntState,
    private val onValue: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Repeated equal values fire softTick only on the first; e.g. 3, 3, 4 ticks twice.
        if (value != last.element) {
            last.element = value
            softTick()
        }
        wheelValue.intValue = value
        onValue(value)
    }
}
