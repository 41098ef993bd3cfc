package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the publish screen can build its access option cards from it.
 */
internal class AccessCardSpec(val key: String, val label: String, val sub: String, val icon: ImageVector)
