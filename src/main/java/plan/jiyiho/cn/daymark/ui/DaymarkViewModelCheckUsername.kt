/*
 * Trims the username, then passes checkName's nullable Boolean straight to onDone.
 */
package plan.jiyiho.cn.daymark.ui

internal suspend fun DaymarkViewModel.checkUsername(username: String, onDone: (Boolean?) -> Unit) {
    val name = username.trim()
    onDone(accountApi.checkName(name))
}
