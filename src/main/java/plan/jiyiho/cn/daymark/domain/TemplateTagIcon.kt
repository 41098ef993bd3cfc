package plan.jiyiho.cn.daymark.domain

/** 标签前的图标。 */
enum class TemplateTagIcon { CHECK, CLOCK, LOCK, COOL, FREE, CROWN, PLUS }
