/*
 * Forwards a notice into noticeState; the react and recall actions pass it to their callbacks so
 * reported strings reach the screen's notice state.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class NoticeSetter(
                        private val noticeState: MutableState<String?>,
                    ) : (String?) -> Unit {
                        override fun invoke(notice: String?) { noticeState.value = notice }
                    }
