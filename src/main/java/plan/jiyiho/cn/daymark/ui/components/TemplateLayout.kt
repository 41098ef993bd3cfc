/*
 * Lists template layouts and maps lowercase raw strings to them case-sensitively, so "hero",
 * "Stack" or any unknown text resolves to HERO.
 */
package plan.jiyiho.cn.daymark.ui.components

/** 模板版式。 */
enum class TemplateLayout {
    HERO,
    STACK,
    RING,
    SPLIT,
    POSTER,
    CUSTOM,
    ;

    companion object {
        /** 按原始字符串解析版式，未知值回落到 [HERO]。 */
        fun of(raw: String): TemplateLayout = when (raw) {
            "stack" -> STACK
            "ring" -> RING
            "split" -> SPLIT
            "poster" -> POSTER
            "custom" -> CUSTOM
            else -> HERO
        }
    }
}
