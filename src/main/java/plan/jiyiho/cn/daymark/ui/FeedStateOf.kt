package plan.jiyiho.cn.daymark.ui

/**
 * The feed state stored for [scope], or an empty [FeedState] when none has been loaded yet.
 */
internal fun feedStateOf(
    scope: FeedScope,
    feeds: Map<FeedScope, FeedState>,
): FeedState = feeds[scope] ?: FeedState()
