package plan.jiyiho.cn.daymark.ui.screens

/** State of a name availability check. */
internal enum class NameCheck { Idle, Busy, Available, Taken, Failed }
