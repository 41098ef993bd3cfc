/*
 * Retry callback that passes the bubble entry's localId to onRetry; non-Bubble entries throw
 * ClassCastException.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class RetryAction(private val onRetry: (String) -> Unit, private val entry: ChatEntry) : () -> Unit {
        override fun invoke() { onRetry((entry as ChatEntry.Bubble).message.localId) }
    }
