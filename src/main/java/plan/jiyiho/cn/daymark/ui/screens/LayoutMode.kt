package plan.jiyiho.cn.daymark.ui.screens

/** 布局模式：DIY 或 HTML。 */
internal enum class LayoutMode { DIY, HTML }
