/*
 * Publishes a post by first uploading an optional card image, then creating the post with all
 * image names attached. On success it puts the post at the top of the latest feed, bumps and saves
 * the account's post count, clears the draft and refreshes the following feed if that feed is
 * showing. The caller gets the outcome through onDone: a null message and an optional report on
 * success, or an error message and a null report on failure.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.EventSnapshot

/** Uploads the [cardFile] image then publishes the draft. */
internal suspend fun DaymarkViewModel.submitPost(
    cardFile: File?,
    current: String,
    payload: PublishPayload,
    imageNames: List<String>,
    cardSnapshot: EventSnapshot?,
    onDone: (String?, plan.jiyiho.cn.daymark.domain.HtmlReport?) -> Unit,
) {
    // The upload and the create share one runCatching, so a failed upload skips createPost and
    // goes straight to onFailure.
    runCatching {
        // With no cardFile, cardName is null, so listOfNotNull adds nothing and the snapshot's
        // cardPhoto is set to null.
        val cardName = cardFile?.let { accountApi.uploadImage(current, it).name }
        accountApi.createPost(
            current,
            payload.title,
            payload.body,
            payload.tags,
            imageNames + listOfNotNull(cardName),
            cardSnapshot?.copy(cardPhoto = cardName),
            payload.blocks,
            payload.html,
        )
    }.onSuccess { response ->
        val created = response.post
        rememberPosts(listOf(created))
        _feeds.update { map ->
            map.mapValues { (scope, state) ->
                if (scope == FeedScope.LATEST) {
                    // Puts the new post first and drops any older copy with the same id, so [b, c]
                    // becomes [created, b, c] with no duplicate.
                    state.copy(posts = listOf(created) + state.posts.filterNot { it.id == created.id })
                } else state
            }
        }
        _account.update { it?.copy(postCount = it.postCount + 1) }
        // Saves only when an account is loaded.
        _account.value?.let { accountStore.save(current, it) }
        clearPublishImages()
        // With a report, reset the body fields but keep the layout (blocks).
        val report = response.report
        if (report != null) publishDraft.resetKeepLayout(created.blocks, report) else publishDraft.reset()
        if (_feedScope.value == FeedScope.FOLLOWING) {
            // Launched separately, so onDone runs without waiting for the reload.
            viewModelScope.launch { loadFeed(FeedScope.FOLLOWING, reset = false, force = true) }
        }
        onDone(null, report)
    }.onFailure { error ->
        expireIfNeeded(error)
        onDone(messageOf(error), null)
    }
}
