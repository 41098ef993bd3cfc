/*
 * Renders the post at the given index as a rail card, and a click on it reports that post to
 * onPickPost.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plan.jiyiho.cn.daymark.domain.CirclePost

@Composable
internal fun LazyItemScope.PostItemContent(items: List<CirclePost>, onPickPost: (CirclePost) -> Unit, index: Int) {
  val post = items[index]
  // Keyed on the callback and the post, so recomposition keeps the same lambda.
  val onClick = remember(onPickPost, post) { {
    onPickPost(post)
  } }
  PostRailCard(post, onClick)
}
