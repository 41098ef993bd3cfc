package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.Membership

/**
 * Read the server's membership state for the given session token.
 */
internal suspend fun DaymarkViewModel.membershipFor(t: String): Membership {
    // Nothing is caught here; any exception from the call reaches the caller.
    return accountApi.membership(t)
}
