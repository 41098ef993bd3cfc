package plan.jiyiho.cn.daymark.ui.screens

/**
 * One of four display tones an auth input field can take.
 */
private enum class AuthFieldTone { Neutral, Busy, Okay, Error }
