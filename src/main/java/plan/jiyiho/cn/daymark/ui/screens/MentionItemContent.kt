/*
 * Draws one row of a lazy list of mention suggestions for a user, and reports a press on the row
 * through onPick. The list code calls invoke with its item scope and an index. The index selects
 * the user from items, and the row shows that user's avatar, name text and follow status. The
 * adapter classes nearby map the same indices to keys and content types.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors

/**
 * The items list must be the same list the lazy list counts, so every index it passes is within
 * range.
 */
class MentionItemContent(
  private val items: List<AccountUser>,
  private val onPick: (AccountUser) -> Unit,
  private val query: String,
  private val colors: DaymarkColors,
) {

  /**
   * with(scope) makes LazyItemScope members such as animateItem usable on the row modifier.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int): Unit =
      with(scope) {
        // Throws if index is outside items, for example index 3 with only 3 users.
        val user = items[index]
        // remember keeps one interaction source across recompositions of this item, so press state
        // persists.
        val ixSrc = remember { MutableInteractionSource() }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .animateItem()
                .pressable(ixSrc, pressedScale = 0.98f) { onPick(user) }
                .padding(horizontal = 10.dp, vertical = 7.dp),
          ) {
            Avatar(url = user.avatar, name = user.username, size = 28.dp)
            Spacer(modifier = Modifier.width(9.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
              ) {
                // The name text comes from highlightQuery, using the username, the current query
                // and the accent colour.
                Text(
                  text = highlightQuery(user.username, query, colors.accent),
                  color = colors.ink0,
                  fontSize = 12.5.sp,
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
                )
                // Picks one of two status labels from user.mutual.
                Text(
                  text = if (user.mutual) "互相关注" else "已关注",
                  color = colors.ink3,
                  fontSize = 9.5.sp,
                  modifier = Modifier.padding(top = 1.dp),
                )
              }
          }
      }
}
