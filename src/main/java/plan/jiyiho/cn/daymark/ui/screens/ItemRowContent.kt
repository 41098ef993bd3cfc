/*
 * Draws one row of a lazy list of account users by handing the item at an index to RelationsRow,
 * together with the relation kind and the three callbacks that every row shares. The isLast flag
 * comes from the shared RelationsState rather than from the items list.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.ui.RelationKind
import plan.jiyiho.cn.daymark.ui.RelationsState

internal class ItemRowContent(
    private val items: List<AccountUser>,
    private val kind: RelationKind,
    private val state: RelationsState,
    private val onToggleFollow: (AccountUser) -> Unit,
    private val onOpenProfile: (AccountUser) -> Unit,
    private val onRequestUnfollow: (AccountUser) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        RelationsRow(
            user = items[index],
            kind = kind,
            isLast = index == state.users.lastIndex,
            onToggleFollow = onToggleFollow,
            onOpenProfile = onOpenProfile,
            onRequestUnfollow = onRequestUnfollow,
        )
    }
}
