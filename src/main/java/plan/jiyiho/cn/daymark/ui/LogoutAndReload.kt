package plan.jiyiho.cn.daymark.ui

/** Logs out the given session (ignoring failures) and reloads the latest feed. */
internal suspend fun DaymarkViewModel.logoutAndReload(gone: String?) {
    // A failed logout is swallowed so the feed reload still runs.
    if (gone != null) runCatching { accountApi.logout(gone) }
    loadFeed(FeedScope.LATEST, reset = false, force = true)
}
