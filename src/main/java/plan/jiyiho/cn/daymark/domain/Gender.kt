/*
 * Pairs each gender with its serialized and display strings.
 */
package plan.jiyiho.cn.daymark.domain

/** 性别；wire 为序列化值，label 为显示文本。 */
enum class Gender(val wire: String, val label: String) {
    MALE("male", "男"),
    FEMALE("female", "女"),
    NONE("", ""),
    ;

    companion object {
        /**
         * Any unmatched wire value falls back to NONE.
         */
        fun fromWire(value: String) = entries.firstOrNull { it.wire == value } ?: NONE
    }
}
