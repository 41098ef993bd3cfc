/*
 * Captures a user id at construction; run passes it to loadProfile.
 */
package plan.jiyiho.cn.daymark.ui

internal class LoadProfileTask(
    private val viewModel: DaymarkViewModel,
    private val userId: Long
) {
    fun run() {
        viewModel.loadProfile(userId)
    }

}
