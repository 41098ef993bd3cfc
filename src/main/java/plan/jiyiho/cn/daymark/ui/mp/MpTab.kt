package plan.jiyiho.cn.daymark.ui.mp

/** Sub-tabs with their wire keys and display labels. */
enum class MpTab(val wire: String, val label: String) {
    /**
     * Only wire identifies a tab. label is display text and can change freely.
     */
    HOME("home", "首页"),
    EARN("earn", "获取迹点"),
    LEDGER("ledger", "收支明细"),
    SHOP("shop", "兑换");
}
