/*
 * Builds the template market page. It takes the market source as a catalog, gets a MarketViewModel
 * for it and redraws from that model's state flow. It decides from the user session whether the
 * publish button and the guest or upgrade banner appear. It then stacks an error banner and the
 * catalog body with a refresh pill drawn over it, and every user action is routed back to the view
 * model.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

/**
 * 模板市场主页（非沉浸）。
 *
 * 工程诚信：所有展示的模板必须与真实 layout 引擎渲染吻合（缩略图由同一个 LayoutRenderer 出）。
 * 第一批只放 `classic` 与 `viewer-web-live`，其余布局 fallback 失败；不放编造的"即将上线"徽章。
 */
@Composable
fun TemplateMarketScreen(
    source: MarketSource,
    user: UserSession,
    onBack: () -> Unit,
    onOpenTemplate: (MarketItem) -> Unit,
    onOpenPublish: () -> Unit,
    onOpenUpgradePlus: () -> Unit,
    onOpenInviteCode: () -> Unit,
) {
    // A plain cast, so any MarketSource that is not a CatalogSource throws ClassCastException
    // here.
    @Suppress("UNCHECKED_CAST")
    val catalog = source as CatalogSource

    // viewModel() returns the instance already stored for this owner, so the factory runs only on
    // first creation and a later different catalog does not reach the model.
    val vm: MarketViewModel = viewModel(
        factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MarketViewModel(catalog) as T
            }
        }
    )
    // Each new value from the state flow triggers recomposition of everything below.
    val state by vm.state.collectAsState()

    LaunchedEffect(state.error, state.errorMessage) {
        // 由顶部 Banner 展示；这里保留接口钩子，方便后续接入 snackbar
    }

    // Plan matching is exact and case-sensitive: an authenticated "plus" user may publish, "Plus"
    // or "free" may not, and an unauthenticated "dev" user may not.
    val canPublish = user.isAuthenticated &&
        (user.plan == "plus" || user.plan == "beta" || user.plan == "dev")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(daymarkFlatPalette.paper0),
    ) {
        // The subtitle marks non-live data, and the publish button is present only when canPublish
        // holds.
        Topbar(
            eyebrow = "模板市场",
            title = "Template Market",
            sub = if (source.isLive) null else "Demo · 内置种子",
            right = {
                if (canPublish) {
                    AppButton(
                        label = "投稿",
                        variant = AppButtonVariant.Ghost,
                        onClick = onOpenPublish,
                    )
                }
            },
            onBack = onBack,
        )

        // At most one banner shows: guests see GuestBanner, signed-in non-publishers see
        // UpgradeBanner, and publishers see neither.
        if (!user.isAuthenticated) {
            // Tab 切到"我的"做登录——这里只提示，不直接给登录按钮（避免在本屏内塞一份登录 UI）
            GuestBanner()
        } else if (!canPublish) {
            UpgradeBanner(onPlus = onOpenUpgradePlus, onInvite = onOpenInviteCode)
        }

        ErrorBannerIfNeeded(state = state, onRetry = vm::refresh)

        // RefreshPill comes after CatalogBody in the Box, so it is drawn on top of the list.
        Box(modifier = Modifier.fillMaxSize()) {
            // Retry and refresh both call vm::refresh, and showSourceBanner follows the same
            // non-live test as the subtitle.
            CatalogBody(
                state = state,
                onCategory = vm::selectCategory,
                onAccess = vm::selectAccess,
                onRefresh = vm::refresh,
                onOpenTemplate = onOpenTemplate,
                onRetry = vm::refresh,
                showSourceBanner = !source.isLive,
            )
            RefreshPill(state = state, onRefresh = vm::refresh)
        }
    }
}
