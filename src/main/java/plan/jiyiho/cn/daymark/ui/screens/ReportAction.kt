/*
 * Report callback that first clears menuForState to close the menu and then calls onReport, which
 * takes no arguments.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportAction(
                        private val onReport: () -> Unit,
                        private val menuForState: MutableState<String?>,
                    ) : () -> Unit {
                        override fun invoke() {
                            // Because this runs first, the menu is closed even if onReport throws.
                            menuForState.value = null
                            onReport()
                        }
                    }
