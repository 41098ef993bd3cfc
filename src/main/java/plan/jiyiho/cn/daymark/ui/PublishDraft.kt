/*
 * Holds a publish panel's draft as Compose snapshot state, so composables that read it recompose
 * when it changes. reset returns every field to its empty default. resetKeepLayout clears the text
 * fields, swaps in parsed blocks and sets the HTML flags and report while leaving html as it is.
 * blocksFromBody turns body lines into "p" blocks.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import plan.jiyiho.cn.daymark.domain.HtmlReport
import plan.jiyiho.cn.daymark.domain.PostBlock

/**
 * 发布面板的草稿状态：标题 / 正文 / 标签 / 挂载事件 / 排版块 / HTML 通道。
 */
internal class PublishDraft {
    /**
     * Each var delegates to mutableStateOf, so assigning it notifies the readers.
     */
    var title by mutableStateOf("")
    var body by mutableStateOf("")
    /**
     * tags and blocks are never reassigned; they are mutated in place so the same list stays
     * observed.
     */
    val tags = mutableStateListOf<String>()
    var pickedEventId by mutableStateOf<String?>(null)

    val blocks = mutableStateListOf<PostBlock>()
    var html by mutableStateOf("")
    var useHtmlSource by mutableStateOf(false)
    var report by mutableStateOf<HtmlReport?>(null)
    var published by mutableStateOf(false)
    var bodySeeded by mutableStateOf(false)

    /** 清空，回到空草稿。 */
    fun reset() {
        title = ""
        body = ""
        tags.clear()
        pickedEventId = null
        blocks.clear()
        html = ""
        useHtmlSource = false
        report = null
        published = false
        bodySeeded = false
    }

    /** 清标题/正文/标签/挂载，换入解析出的排版块，保留 HTML。 */
    fun resetKeepLayout(parsedBlocks: List<PostBlock>, htmlReport: HtmlReport) {
        title = ""
        body = ""
        tags.clear()
        pickedEventId = null
        // Clearing before addAll replaces the blocks instead of appending; for example, 3 old
        // blocks and 2 parsed ones leave 2.
        this.blocks.clear()
        blocks.addAll(parsedBlocks)
        // html is not assigned here, so the current HTML stays alongside the new report.
        useHtmlSource = true
        report = htmlReport
        published = true
        bodySeeded = true
    }

    /** 从正文自动生成排版块。空行跳过，最多 20 行。 */
    fun blocksFromBody(source: String): List<PostBlock> = source
        .lineSequence()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map { PostBlock("p", it) }
        .take(20)
        .toList()

}
