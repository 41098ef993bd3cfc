/*
 * Immutable state for the login-devices screen; the defaults describe an empty, not-yet-loaded
 * list with no error.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.LoginDevice

data class LoginDevicesState(
    val devices: List<LoginDevice> = emptyList(),
    val member: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null
)
