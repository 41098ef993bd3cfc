/*
 * Lists the semantic styles a card tag can take.
 */
package plan.jiyiho.cn.daymark.domain

/** 卡片标签的"语义"样式。 */
enum class TemplateTagStyle {
    PLAIN,
    FOLLOW,
    MEMBER,
    OWNED,
    COOLED,
}
