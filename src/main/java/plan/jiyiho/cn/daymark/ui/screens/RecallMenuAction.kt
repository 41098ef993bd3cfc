/*
 * Recall callback bound to one bubble entry: it reads the bubble's server id, closes the menu,
 * then calls onRecall with a NoticeSetter for feedback.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class RecallMenuAction(
                        private val entry: ChatEntry,
                        private val onRecall: (Long, (String) -> Unit) -> Unit,
                        private val menuForState: MutableState<String?>,
                        private val noticeState: MutableState<String?>,
                    ) : () -> Unit {
                        override fun invoke() {
                            // Uses message.id, not localId; the cast throws ClassCastException if
                            // entry is not a Bubble.
                            val id = (entry as ChatEntry.Bubble).message.id
                            // Cleared before onRecall runs, so the menu is already closed if
                            // onRecall throws.
                            menuForState.value = null
                            onRecall(id, NoticeSetter(noticeState))
                        }
                    }
