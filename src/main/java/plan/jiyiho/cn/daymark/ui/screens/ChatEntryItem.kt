/*
 * Renders one row of a chat list: a day divider, a single message bubble, or a grouped image
 * album. The constructor holds the list data, the current user and peer, the callbacks, and shared
 * Compose state: the open menu id, the flash id, notice text, the photo viewer pages, the album
 * open map and the set of big emojis already animated. invoke picks the entry at index i and
 * branches on its type. Bubbles and albums check the previous entry in ordered to see whether a
 * new sender run starts. They wrap the shared state in small action objects for MessageBubble or
 * ImageAlbum.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.ui.ChatState

/**
 * The sender check reads ordered[i - 1] while the row itself comes from items[i], so both lists
 * must line up by index for grouping to match what is shown.
 */
internal class ChatEntryItem(
	private val items: List<ChatEntry>,
	private val ordered: List<ChatEntry>,
	private val me: AccountUser,
	private val peer: AccountUser?,
	private val state: ChatState,
	private val poppedBigEmoji: MutableSet<String>,
	private val onReact: (Long, String, (String) -> Unit) -> Unit,
	private val onRecall: (Long, (String) -> Unit) -> Unit,
	private val onReportConversation: () -> Unit,
	private val onRetry: (String) -> Unit,
	private val onOpenProfile: (AccountUser) -> Unit,
	private val onOpenPost: (ChatMessage) -> Unit,
	private val onRespondBg: (Long, Boolean) -> Unit,
	private val albumOpen: SnapshotStateMap<String, Boolean>,
	private val menuFor: MutableState<String?>,
	private val flashId: MutableState<String?>,
	private val notice: MutableState<String?>,
	private val viewer: MutableState<PhotoPages?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, i: Int) {
		// items[i] throws if i is outside the list, so i must be a valid row index.
		val entry = items[i]
		when (entry) {
			is ChatEntry.Day -> DayDivider(entry.label)
			is ChatEntry.Bubble -> {
				// getOrNull yields null for the first row (i = 0), which the when below treats as
				// a new sender.
				val prev = ordered.getOrNull(i - 1)
				// True for a first row, after a Day divider, or when the sender changes; two
				// bubbles in a row from the same fromId give false, so they group together.
				val newSender = when (prev) {
					is ChatEntry.Bubble -> prev.message.fromId != entry.message.fromId
					is ChatEntry.Album -> prev.messages.first().fromId != entry.message.fromId
					else -> true
				}
				// A recalled message shows only a one-line placeholder, told whether the current
				// user sent it.
				if (entry.message.recalled) RecalledLine(entry.message.fromId == me.id)
				else {
					// The constructor peer wins over state.peer; if both are null, reporting is
					// turned off.
					val user = peer ?: state.peer
					MessageBubble(
						message = entry.message,
						mine = entry.message.fromId == me.id,
						peer = user,
						newSender = newSender,
						menuOpen = menuFor.value == entry.message.localId,
						emojiAnim = entry.message.localId !in poppedBigEmoji,
						onPopEmoji = AddPoppedBigEmoji(poppedBigEmoji, entry),
						onLongPress = OpenMenu(entry, menuFor),
						onDismissMenu = CloseMenu(menuFor),
						onReact = ReactMenuAction(entry, onReact, menuFor, notice),
						onOpenImage = ViewerSetter(viewer),
						onRecall = RecallMenuAction(entry, onRecall, menuFor, notice),
						// Recall window: 5 minutes for members, 1 minute otherwise.
						recallWindowMillis = if (me.member) 300_000L else 60_000L,
						canReport = user != null && !user.official,
						onReport = ReportAction(onReportConversation, menuFor),
						onRetry = RetryAction(onRetry, entry),
						onOpenProfile = onOpenProfile,
						onOpenPost = onOpenPost,
						myId = me.id,
						flash = flashId.value == entry.message.localId,
						onRespondBg = onRespondBg,
						immersive = state.prefs.immersive,
					)
				}
			}
			is ChatEntry.Album -> {
				val prev = ordered.getOrNull(i - 1)
				// first() throws on an empty album, so every Album must hold at least one message.
				val fromId = entry.messages.first().fromId
				// Same result as the bubble branch: a null or Day prev makes both checks true, so
				// an album after a divider starts a new run.
				val newSender = prev.let { it !is ChatEntry.Bubble || it.message.fromId != fromId } &&
					(prev !is ChatEntry.Album || prev.messages.first().fromId != fromId)
				val user = peer ?: state.peer
				ImageAlbum(
					messages = entry.messages,
					mine = fromId == me.id,
					peer = user,
					newSender = newSender,
					open = albumOpen[entry.key] == true,
					onToggle = ToggleAlbum(albumOpen, entry),
					onOpenImage = ViewerSetter(viewer),
					onOpenProfile = onOpenProfile,
					onRetry = { m -> onRetry(m.localId) },
					onReact = { m, emoji -> ReactAction(onReact, notice)(m.id, emoji) },
					onRecall = { m -> RecallAction(onRecall, menuFor, notice)(m.id) },
					canReport = user != null && !user.official,
					onReport = ReportAction(onReportConversation, menuFor),
					menuFor = menuFor.value,
					onMenuChange = MenuSetter(menuFor),
					onDismissMenu = CloseMenu(menuFor),
					recallWindowMillis = if (me.member) 300_000L else 60_000L,
					immersive = state.prefs.immersive,
				)
			}
		}
	}
}
