/*
 * Holds a comment thread's interaction state as Compose snapshot state, so readers recompose on
 * change. beginReply, clearAfterSend, startEdit and cancelEdit each reset related fields together,
 * so stale errors or mention queries do not carry over into the next mode.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue

import plan.jiyiho.cn.daymark.domain.CircleComment

/** 评论区交互状态宿主（草稿 / 回复 / @提及 / 编辑 / 折叠）。全部 Compose 状态。 */
class CommentThreadState {
    /** 输入框草稿。用 TextFieldValue 同时承载光标位置。 */
    var draft by mutableStateOf(TextFieldValue(""))
    var sending by mutableStateOf(false)

    /** 发送失败提示。 */
    var sendError by mutableStateOf<String?>(null)

    // 回复目标：非 null 时处于回复模式。
    var replyTo by mutableStateOf<CircleComment?>(null)

    /**
     * A reply attaches to the root comment. A reply to a reply uses its parentId, while a
     * top-level comment uses its own id. For example, id 7 with parentId 3 gives 3.
     */
    val replyParentId: Long? get() = replyTo?.let { it.parentId ?: it.id }

    // 编辑：正在编辑的评论 id。
    var editingId by mutableStateOf<Long?>(null)
    var editDraft by mutableStateOf("")
    var editSaving by mutableStateOf(false)
    var editError by mutableStateOf<String?>(null)

    // @提及：起始位置与查询串。
    var mentionStart by mutableStateOf<Int?>(null)
    var mentionQuery by mutableStateOf("")
    /** 输入框光标处矩形；初始为 Zero。 */
    var cursorRect by mutableStateOf(Rect.Zero)
    /** 输入框宽度；初始为 0。 */
    var inputWidth by mutableIntStateOf(0)
    // 各评论 id 的折叠状态。
    val collapsed = mutableStateMapOf<Long, Boolean>()

    // 输入框焦点。
    val focus = FocusRequester()

    /**
     * Clears any send error and any pending mention. The draft text is kept.
     */
    fun beginReply(comment: CircleComment) {
        replyTo = comment
        sendError = null
        mentionStart = null
        mentionQuery = ""
    }

    fun cancelReply() {
        replyTo = null
    }

    /** 发送成功后清空草稿与回复 / 提及状态，并展开所回复的根评论。 */
    fun clearAfterSend(parentId: Long?) {
        draft = TextFieldValue("")
        replyTo = null
        mentionStart = null
        mentionQuery = ""
        if (parentId != null) {
            // Removes any stored collapse flag for that root.
            collapsed.remove(parentId)
        }
    }

    /**
     * The edit draft starts from the current body.
     */
    fun startEdit(comment: CircleComment) {
        editingId = comment.id
        editDraft = comment.body
        editError = null
    }

    fun cancelEdit() {
        editingId = null
        editError = null
    }
}
