package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.AccountUser

/** 认证返回：token 与用户信息。 */
data class AuthResult(val token: String, val user: AccountUser)
