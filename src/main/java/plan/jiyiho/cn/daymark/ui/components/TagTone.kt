/*
 * Offers two tag tones, Plain and Gold, which carry no data beyond their names.
 */
package plan.jiyiho.cn.daymark.ui.components

enum class TagTone { Plain, Gold }
