package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** 一行入口：图标 / 入口名 / 右侧值 / 未读数。 */
internal data class EntryRow(
    val icon: ImageVector,
    val label: String,
    val value: String,
    val unread: Int,
    val onClick: () -> Unit,
)
