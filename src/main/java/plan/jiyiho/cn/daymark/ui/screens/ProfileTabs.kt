/*
 * String keys identifying the profile screen's posts and works tabs.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal object ProfileTabs {
    const val POSTS = "posts"
    const val WORKS = "works"
}
