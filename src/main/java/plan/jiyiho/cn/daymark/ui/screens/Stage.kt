/*
 * Declares four stage values, private to this file and unused here.
 */
package plan.jiyiho.cn.daymark.ui.screens

private enum class Stage {
    CHOOSE,
    QR,
    WAITING,
    DONE,
}
