package plan.jiyiho.cn.daymark.ui.screens

/**
 * Keys are compared as plain strings, so values must stay distinct.
 */
private object ProfileTabs {
    const val POSTS = "posts"
    const val WORKS = "works"
}
