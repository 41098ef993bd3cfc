/*
 * Shows a chat thread's side panel as one of three views (info, message search or background
 * settings) and slides between them when the local mode changes. The info view's callbacks switch
 * the mode or open a clear-history confirmation, while search and background actions are passed
 * straight to the caller's callbacks. Two back handlers share the work: the later one is enabled
 * only outside the info view and returns to it, and otherwise the first one closes the panel.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.UUID

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.ChatSearchState

/**
 * The views the panel can show; the panel starts in INFO each time it enters composition.
 */
internal enum class RailMode { INFO, SEARCH, BACKGROUND }

@Composable
internal fun ChatInfoRail(
    user: AccountUser?,
    prefs: ChatThreadPrefs,
    muted: Boolean,
    onBack: () -> Unit,
    onNameChange: (String) -> Unit,
    onMute: (Boolean) -> Unit,
    onClearHistory: () -> Unit,
    onBlock: () -> Unit,
    search: ChatSearchState,
    onSearchQuery: (String) -> Unit,
    onJumpToDate: (Long) -> Unit,
    bgShare: ChatBgShare,
    onBgApplyToAll: (Boolean) -> Unit,
    bgSaveDate: Long?,
    bgSaveError: Boolean,
    appliedThreads: List<UUID>,
    onBgSaveLocal: (imageUri: Uri?, customUrl: String?) -> Unit,
    onBgSaveAndShare: (imageUri: Uri?, customUrl: String?) -> Unit,
    onBgApply: (imageUri: Uri?, customUrl: String?) -> Unit,
    onBgRemove: (UUID) -> Unit,
    onBgReset: () -> Unit,
    onBgClearAppliedThreads: (List<UUID>) -> Unit,
) {
    // Always enabled, but when the mode is not INFO the handler registered below takes precedence,
    // so this one closes the panel only from the info view.
    BackHandler(onBack = onBack)

    // Held with remember, so both values survive recomposition but reset to false and INFO when
    // the panel leaves composition.
    var showClearConfirm by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(RailMode.INFO) }

    // 返回键：搜索→信息区；背景→信息区；信息区→关闭面板
    fun goBack() { if (mode != RailMode.INFO) mode = RailMode.INFO else onBack() }
    // Registered after the first handler, so while enabled Compose gives it the back event and the
    // panel falls back to INFO instead of closing.
    BackHandler(enabled = mode != RailMode.INFO) { goBack() }

    // The new view enters from a third of the width to the right while the old one exits a third
    // to the left, both over 220 ms; at a width of 900 px that is from +300 and to −300.
    AnimatedContent(
        targetState = mode,
        transitionSpec = {
            slideInHorizontally(tween(220)) { it / 3 } togetherWith
                slideOutHorizontally(tween(220)) { -it / 3 }
        },
        label = "rail",
    ) { m ->
        Column(Modifier.fillMaxWidth()) {
            when (m) {
                RailMode.INFO -> RailInfoBody(
                    user,
                    prefs,
                    muted,
                    onNameChange,
                    onMute,
                    { mode = RailMode.SEARCH },
                    { mode = RailMode.BACKGROUND },
                    { showClearConfirm = true },
                    onBack,
                    onBlock,
                )
                RailMode.SEARCH -> RailSearchBody(
                    search,
                    onSearchQuery,
                    { d ->
                        onJumpToDate(d)
                        // After the jump the panel leaves search and shows the info view again.
                        mode = RailMode.INFO
                    },
                )
                RailMode.BACKGROUND -> RailBackgroundBody(
                    prefs,
                    bgShare,
                    bgSaveDate,
                    bgSaveError,
                    appliedThreads,
                    onBgSaveLocal,
                    onBgApplyToAll,
                    onBgSaveAndShare,
                    onBgApply,
                    onBgRemove,
                    onBgClearAppliedThreads,
                    onBgReset,
                )
            }
        }
    }

    // Placed after AnimatedContent, so the confirmation draws over whichever view is showing.
    // Cancel only hides it; confirm hides it and then calls onClearHistory.
    AnimatedVisibility(visible = showClearConfirm) {
        RailClearConfirm(
            { showClearConfirm = false },
            { showClearConfirm = false; onClearHistory() },
        )
    }
}
