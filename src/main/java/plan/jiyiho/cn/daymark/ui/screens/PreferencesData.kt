package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.Membership
import plan.jiyiho.cn.daymark.domain.ReminderSound
import plan.jiyiho.cn.daymark.ui.LoginDevicesState
import plan.jiyiho.cn.daymark.ui.ThemePref

/**
 * Data and callbacks for the preferences screen, grouped so the screen
 * signature stays readable.
 */
data class PreferencesData(
    val account: AccountUser?,
    val membership: Membership,
    val widgetCount: Int?,
    val theme: ThemePref,
    /** Default sound for reminders. */
    val reminderSound: ReminderSound,
    /** Default reminder advance. */
    val reminderDefaultAdvance: Int,
    /** Blocked accounts. */
    val blockedUsers: List<AccountUser>,
    val onThemeChange: (ThemePref) -> Unit,
    val onReminderSoundChange: (ReminderSound) -> Unit,
    val onReminderDefaultAdvance: (Int) -> Unit,
    val onOpenWidgets: () -> Unit,
    val onOpenAccount: () -> Unit,
    val onUnblock: (Long) -> Unit,
    val onOpenSection: (String) -> Unit,
    val onRegionPrivacy: (String, (String?) -> Unit) -> Unit,
    val onOpenMembership: () -> Unit,
    /** 登录设备状态。 */
    val loginDevices: LoginDevicesState = LoginDevicesState(),
    val deviceCount: Int = 0,
    val onReloadDevices: () -> Unit = {},
    val onDeviceFavorite: (LoginDevice, Boolean) -> Unit = { _, _ -> },
    val onDeviceLogout: (LoginDevice) -> Unit = {},
    /** 登出其他设备。 */
    val onLogoutOtherDevices: () -> Unit = {},
    /** 拉取屏蔽列表失败。 */
    val blockedFailed: Boolean = false,
    /** [blockedFailed] 为真时的重试回调。 */
    val onRetryBlocked: (() -> Unit)? = null,
    /** 版本更新 chip（可空）。 */
    val updateChip: AboutChip? = null,
)
