/*
 * Callback that adds the bubble entry's localId to the shared poppedBigEmoji set; repeated calls
 * change nothing.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class AddPoppedBigEmoji(
        private val poppedBigEmoji: MutableSet<String>,
        private val entry: ChatEntry,
    ) : () -> Unit {
        override fun invoke() { poppedBigEmoji.add((entry as ChatEntry.Bubble).message.localId) }
    }
