/*
 * String constants naming how a template can be obtained; MEMBER_OR_FOLLOW is one value that joins
 * two modes.
 */
package plan.jiyiho.cn.daymark.domain

/** 模板获取模式的取值。 */
object TemplateAccessModes {
    const val FREE = "free"
    const val PRICE = "price"
    const val MEMBER = "member"
    const val FOLLOW = "follow"
    const val MEMBER_OR_FOLLOW = "member_or_follow"
    const val TRIAL = "trial"
    const val SUBSCRIBE = "subscribe"
}
