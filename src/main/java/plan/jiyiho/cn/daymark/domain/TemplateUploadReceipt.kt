/*
 * Holds an upload's id, status and message, with zero or empty defaults.
 */
package plan.jiyiho.cn.daymark.domain

data class TemplateUploadReceipt(
    val id: Long = 0,
    val status: String = "",
    val message: String = "",
)
