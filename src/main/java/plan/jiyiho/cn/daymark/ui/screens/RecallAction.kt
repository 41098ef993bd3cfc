/*
 * Recall callback for a message id supplied by the caller: it closes any open menu first, then
 * calls onRecall with a NoticeSetter so its reported string is stored in noticeState.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class RecallAction(
                        private val onRecall: (Long, (String) -> Unit) -> Unit,
                        private val menuForState: MutableState<String?>,
                        private val noticeState: MutableState<String?>,
                    ) : (Long) -> Unit {
                        override fun invoke(messageId: Long) {
                            // Runs before onRecall, so the menu is closed whatever onRecall does.
                            menuForState.value = null
                            onRecall(messageId, NoticeSetter(noticeState))
                        }
                    }
