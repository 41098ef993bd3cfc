package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this same file can use it.
 */
private class AccessCardSpec(val key: String, val label: String, val sub: String, val icon: ImageVector)
