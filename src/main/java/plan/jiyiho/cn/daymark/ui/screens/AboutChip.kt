package plan.jiyiho.cn.daymark.ui.screens

/**
 * One tappable pill in a flow row of the about screen.
 *
 * @param accent whether the pill is drawn with the accent style.
 */
data class AboutChip(
    val label: String,
    val accent: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
