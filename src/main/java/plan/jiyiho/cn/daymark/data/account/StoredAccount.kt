package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.AccountUser

/** 一次保存的账号：[token] + 用户快照。 */
data class StoredAccount(val token: String, val user: AccountUser)
