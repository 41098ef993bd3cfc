/*
 * Lists the app's navigation destinations as cases of one sealed interface, so a when over Screen
 * can cover every case without an else branch. Destinations that take no arguments are singleton
 * data objects. Those that need an id or an option are data classes, whose generated equals
 * compares the carried values, so two Detail("a") instances are equal.
 */
package plan.jiyiho.cn.daymark.ui

// 导航目标页面
sealed interface Screen {
    data object Home : Screen
    data object Circle : Screen
    /**
     * Both ids default to null, so Editor() needs no arguments.
     */
    data class Editor(val eventId: String? = null, val templateId: String? = null) : Screen
    data class Detail(val eventId: String) : Screen
    data class PostDetail(val postId: Long) : Screen
    data class Poster(val eventId: String) : Screen
    data class RearCast(val eventId: String) : Screen
    data class UserProfile(val userId: Long) : Screen

    // 私信 会话
    data object Messages : Screen
    /**
     * draft defaults to null.
     */
    data class Chat(val peerId: Long, val draft: String? = null) : Screen
    // 会话信息
    data class ChatInfo(val peerId: Long) : Screen

    // 通知
    data object Notices : Screen

    // 任务清单
    data class Tasks(val adv: Boolean) : Screen

    // 模板
    data object Templates : Screen
    data object TemplateMine : Screen
    data class TemplateDetail(val templateId: Long) : Screen
    // 发布模板
    data object TemplatePublish : Screen

    // 标记点
    data object MarkPoint : Screen
    // 交互记录
    data object Interactions : Screen

    // 个人页面
    data object Preference : Screen
    data class PreferenceSection(val key: String) : Screen
    data object PostLayout : Screen
    // 发动态 / 编辑动态
    data object Publish : Screen
    data object TemplateConfig : Screen
    // 账户设置页面
    data object Account : Screen
    data object Settings : Screen
    data object Membership : Screen
    // 互动记录
    data object Activity : Screen
    // 小部件管理
    data object WidgetManager : Screen

    // 关系列表
    data class Relations(val kind: RelationKind) : Screen
}
