package plan.jiyiho.cn.daymark.ui

/** 关注/粉丝列表模式。*/
enum class RelationKind(val title: String) { FOLLOWING("关注"), FOLLOWERS("粉丝") }
