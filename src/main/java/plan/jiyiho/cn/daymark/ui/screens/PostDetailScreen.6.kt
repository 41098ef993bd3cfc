package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.components.contentCanBlock
import plan.jiyiho.cn.daymark.ui.components.contentCanReport
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Fades a scrim and slides the detail sheet in and out.
@Composable
private fun DetailSheet(
    visible: Boolean,
    post: CirclePost?,
    accounts: List<AccountUser>,
    user: AccountUser?,
    expanded: Boolean,
    loading: Boolean,
    onDismiss: () -> Unit,
    onViewAccount: (AccountUser) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReportAccount: (AccountUser) -> Unit,
    onBlockAccount: (AccountUser) -> Unit,
    onShare: () -> Unit,
    onReply: (String) -> Unit,
    onOpenComments: () -> Unit,
) {
    val colors = LocalDaymark.current
    // False when either the post or the user is null, so author actions stay hidden until both are
    // known.
    val isAuthor = post != null && user != null && user.id == post.author.id
    val canReport = post != null && contentCanReport(user, post.author)
    val canBlock = post != null && contentCanBlock(user, post.author)
    val isMember = user != null && user.member
    val isAdmin = user != null && user.admin
    val sheetY = remember { mutableFloatStateOf(0f) }

    // Reset the sheet offset whenever it becomes visible.
    LaunchedEffect(visible) {
        if (visible) sheetY.floatValue = 0f
    }

    // The scrim has its own visibility block so it only fades while the sheet slides.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(140)),
    ) {
        val scrimInteraction = remember { MutableInteractionSource() }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(colors.scrim.copy(alpha = 0.32f))
                    .pressable(scrimInteraction) { onDismiss() },
        )
    }
    // Declared after the scrim so the sheet draws above it. An offset equal to the sheet's full
    // height starts and ends it just off the bottom edge. It springs in but leaves on a fixed 220
    // ms slide, with its fade finishing earlier, at 160 ms.
    AnimatedVisibility(
        visible = visible,
        enter =
            slideInVertically(
                animationSpec =
                    spring(
                        dampingRatio = 0.82f,
                        stiffness = 520f,
                    ),
                initialOffsetY = { it },
            ) + fadeIn(tween(140)),
        exit = slideOutVertically(tween(220), targetOffsetY = { it }) + fadeOut(tween(160)),
    ) {
        // Arguments are positional, so this order must match DetailSheetContent's parameter list.
        DetailSheetContent(sheetY, onDismiss, colors, accounts, isAdmin, post, onViewAccount, onOpenComments, isAuthor, isMember, onEdit, onShare, canReport, loading, onDelete, canBlock, expanded, onBlockAccount, onReportAccount, onReply)
    }
}
