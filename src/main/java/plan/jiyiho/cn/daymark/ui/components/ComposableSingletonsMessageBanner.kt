/*
 * Holds a reusable composable lambda that draws a peer's avatar at 34 dp inside animated content.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.domain.AccountUser

internal val peerAvatarContent: @Composable AnimatedContentScope.(AccountUser) -> Unit = { peer ->
    Avatar(peer.avatar, peer.username, 34.dp, official = peer.official)
}
