package plan.jiyiho.cn.daymark.ui.screens

/** 布局模式：DIY 或 HTML。 */
private enum class LayoutMode { DIY, HTML }
