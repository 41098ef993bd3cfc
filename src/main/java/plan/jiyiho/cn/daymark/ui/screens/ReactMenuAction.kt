/*
 * Menu-driven reaction callback: given a glyph, it reads the bubble's server id, clears
 * menuForState to close the menu, then calls onReact with a NoticeSetter so feedback lands in
 * noticeState.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class ReactMenuAction(
                            private val entry: ChatEntry,
                            private val onReact: (Long, String, (String) -> Unit) -> Unit,
                            private val menuForState: MutableState<String?>,
                            private val noticeState: MutableState<String?>,
                        ) : (String) -> Unit {
                            override fun invoke(glyph: String) {
                                // Takes message.id rather than localId; a non-Bubble entry makes
                                // the cast throw ClassCastException.
                                val id = (entry as ChatEntry.Bubble).message.id
                                // Cleared before onReact runs, so the menu is already closed even
                                // if onReact throws.
                                menuForState.value = null
                                onReact(id, glyph, NoticeSetter(noticeState))
                            }
                        }
