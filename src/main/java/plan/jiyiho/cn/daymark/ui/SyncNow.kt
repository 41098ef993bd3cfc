package plan.jiyiho.cn.daymark.ui

/**
 * Fetch the incremental delta from the current cursors and apply it; a failure only
 * expires the session when needed. The matching in-flight flag is cleared either way.
 */
    internal suspend fun DaymarkViewModel.syncNow(
        base: String,
        includePosts: Boolean,
        bannerAllowed: Boolean,
        msgBefore: Long,
    ) {
        // Each stream resumes from its own cursor; postCursor feeds sinceChat.
        runCatching {
            accountApi.sync(
                base = base,
                sinceChat = postCursor,
                sinceDm = msgCursor,
                sinceRead = readCursor,
                includePosts = includePosts,
                sinceInteraction = interactionCursor,
                sinceNotice = noticeCursor,
            )
        }.onSuccess { applyDelta(it, bannerAllowed = bannerAllowed, notifyCutoff = msgBefore) }
            .onFailure { expireIfNeeded(it) }
        // This runs after both success and failure, and includePosts picks which of the two
        // in-flight flags this call clears.
        if (includePosts) syncing = false else syncingMessages = false
    }
