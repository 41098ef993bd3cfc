package plan.jiyiho.cn.daymark.ui

// 页面过渡的方向语义
internal enum class NavMotion { Forward, Back, Tab, Zoom, Shared }
