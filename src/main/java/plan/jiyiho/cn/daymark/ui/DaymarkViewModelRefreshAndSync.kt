/*
 * Runs refreshMe, loadGovernance, then syncEvents(true), each only after the previous call
 * returns.
 */
package plan.jiyiho.cn.daymark.ui

internal suspend fun DaymarkViewModel.refreshAndSync() {
    refreshMe()
    loadGovernance()
    syncEvents(true)
}
