package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.LoginDevice

/** 登录设备列表 + 该用户是否为会员。 */
data class LoginDevicePage(val devices: List<LoginDevice>, val member: Boolean)
