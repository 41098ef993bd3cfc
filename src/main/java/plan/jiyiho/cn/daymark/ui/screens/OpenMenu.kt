/*
 * Callback that marks a bubble entry's menu as open by storing its localId in the shared
 * menuForState.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenMenu(
                    private val entry: ChatEntry,
                    private val menuForState: MutableState<String?>,
                ) : () -> Unit {
                    override fun invoke() {
                        // The cast throws ClassCastException if entry is not a Bubble, and the
                        // menu is keyed by localId, not the server id.
                        menuForState.value = (entry as ChatEntry.Bubble).message.localId
                    }
                }
