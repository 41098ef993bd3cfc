package plan.jiyiho.cn.daymark.domain

/** 动态作者：即发帖的账号用户。 */
typealias Author = AccountUser
