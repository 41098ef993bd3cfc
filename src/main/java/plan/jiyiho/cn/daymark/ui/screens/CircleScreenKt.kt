package plan.jiyiho.cn.daymark.ui.screens
