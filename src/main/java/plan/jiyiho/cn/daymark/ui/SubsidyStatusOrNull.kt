package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.SubsidyPlanState

/**
 * Read the subsidized plans' per-user state for the given session token. A failed read returns null.
 */
internal suspend fun DaymarkViewModel.subsidyStatusOrNull(t: String): Map<String, SubsidyPlanState>? = runCatching { accountApi.subsidyStatus(t) }.getOrNull()
