/*
 * Shows a timed notification card for an incoming banner at the top of the screen, with a
 * countdown that dismisses it, a tap that opens it and an upward swipe that dismisses it. The host
 * remembers the last non-null banner so the card keeps drawing that content while it animates out.
 * The banner's seq keys both the drag offset and the countdown Animatable, so each new banner
 * starts fresh, while an exit that keeps the same seq does not reset them. One effect drives the
 * countdown and another forwards suppression to onDismiss. The gesture loop sets the shared held
 * flag, which restarts the countdown effect so it pauses and resumes.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.IncomingBanner
import plan.jiyiho.cn.daymark.ui.emoji.EmojiText
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.easeSettle
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/** How long the message banner stays on screen, in milliseconds. */
private const val BANNER_MS = 3_000f

/** Height of the banner card. */
private val BannerHeight = 70.dp

/**
 * Global message notification banner. Slides in from the top when a message
 * arrives; tap opens the chat, swipe up dismisses. A countdown bar dismisses the
 * banner when it runs out.
 */
@Composable
fun MessageBannerHost(
    banner: IncomingBanner?,
    /** When true the banner is hidden and dismissed. */
    suppressed: Boolean,
    onDismiss: () -> Unit,
    onOpen: (IncomingBanner) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed only to turn the 56.dp swipe threshold into pixels, because pointer positions are in
    // pixels.
    val density = LocalDensity.current
    // Tied to the composition, so a spring-back started from the gesture handler runs on its own
    // while the gesture loop goes back to waiting for the next press.
    val scope = rememberCoroutineScope()

    /** True while the card is pressed; pauses the countdown. */
    var held by remember { mutableStateOf(false) }

    /**
     * Exit-animation hold: the banner card must render its LAST content while it
     * slides away — `banner` is already null by then, so the composable remembers
     * the most recent non-null banner and keeps rendering that while the
     * AnimatedVisibility exits.
     */
    val lastShown = remember { mutableStateOf<IncomingBanner?>(null) }
    // This runs after composition, so on the first frame of a new banner lastShown can still hold
    // the old one, which is why the lines below read banner first.
    LaunchedEffect(banner) { if (banner != null) lastShown.value = banner }

    // While the card exits, banner is null but lastShown keeps the same seq, so the remembered
    // drag offset and progress survive the exit instead of being reset mid-animation.
    val seq = if (banner != null) banner.seq else lastShown.value?.seq

    // Vertical drag offset of the card, reset for each new banner.
    val dragOffset = remember(seq) { mutableFloatStateOf(0f) }

    /**
     * Countdown progress 1f->0f, restarted for each new banner and paused while
     * the card is held.
     */
    val progress = remember(seq) { Animatable(1f) }
    // For example, at a density of 3 this is 168 px, so the card must be dragged at least 168 px
    // upward to dismiss.
    val dismissPx = with(density) { 56.dp.toPx() }

    // A suppressed banner is dismissed right away.
    LaunchedEffect(suppressed, banner?.seq) { if (suppressed && banner != null) onDismiss() }

    // The effect is keyed on held, so a press cancels the running animateTo and progress stops at
    // its current value, and a release relaunches the effect from that value.
    LaunchedEffect(banner?.seq, held) {
        if (banner == null || held) return@LaunchedEffect
        // The duration scales with the progress left, so a card released at 0.4 gets 0.4 × 3000 =
        // 1200 ms and the bar keeps the same speed. The floor of 1 keeps the tween duration
        // positive when progress is already 0.
        progress.animateTo(0f, tween((progress.value * BANNER_MS).toInt().coerceAtLeast(1), easing = LinearEasing))
        // This is reached only when animateTo finishes, because a cancellation from a press or a
        // new seq throws first. The 0.01 tolerance guards against a float value just above zero.
        if (progress.value <= 0.01f) onDismiss()
    }

    // Suppression hides the card even while a banner is present, so the exit animation plays
    // rather than an abrupt removal. The enter spring's damping below 1 gives a small overshoot.
    AnimatedVisibility(
        visible = banner != null && !suppressed,
        enter = slideInVertically(spring(dampingRatio = 0.62f, stiffness = 380f)) { -it } +
            fadeIn(animationSpec = tween(150)),
        exit = slideOutVertically(tween(200, easing = easeSettle)) { -it } +
            fadeOut(tween(160)) +
            scaleOut(targetScale = 0.94f, animationSpec = tween(200, easing = easeSettle)),
        modifier = modifier,
    ) {
        // Once banner turns null during the exit, the remembered banner supplies the content.
        val data = banner ?: lastShown.value
        if (data == null) {
            // Keeps the card's height when there is nothing to draw, so the exit animation has a
            // stable size to work with.
            Box(Modifier.fillMaxWidth().height(BannerHeight))
            return@AnimatedVisibility
        }
        val colors = LocalDaymark.current
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(BannerHeight)
                .offset { IntOffset(0, dragOffset.floatValue.roundToInt()) }
                .shadow(20.dp, RoundedCornerShape(20.dp),
                    ambientColor = colors.scrim, spotColor = colors.scrim)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.paper1)
                .border(1.dp,
                    if (colors.isDark) colors.line else Color.White.copy(alpha = 0.72f),
                    RoundedCornerShape(20.dp))
                // Tap = open, swipe up = dismiss, read from raw pointer events.
                .pointerInput(data.seq) {
                    // Each pass handles one gesture from first press to release; a new loop starts
                    // for the next press.
                    awaitEachGesture {
                        // Because requireUnconsumed is false, the press is seen even when
                        // something else has already consumed it, so the countdown still pauses.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        held = true
                        var dragged = false
                        var released = false
                        try {
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the first pointer no longer appears in the event, the loop
                                // ends with released still false, and the gesture is treated as
                                // dropped.
                                val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
                                if (!tracked.pressed) {
                                    released = true
                                    break
                                }
                                // This is the movement since the previous event, not since the
                                // press, so the offset builds up step by step.
                                val dy = tracked.position.y - tracked.previousPosition.y
                                // A drag starts only on upward movement. After that, downward
                                // moves also count but are clamped at 0: at offset -30, a dy of
                                // +50 yields 0, so the card never goes below its resting place.
                                if (dragged || dy < 0f) {
                                    dragOffset.floatValue = (dragOffset.floatValue + dy).coerceAtMost(0f)
                                    // Consuming each drag step keeps parent scrollers from also
                                    // reacting to the swipe.
                                    tracked.consume()
                                    dragged = true
                                }
                            }
                        } finally {
                            // Reset on every exit from the loop, including a dropped or cancelled
                            // gesture, so the countdown always resumes.
                            held = false
                        }
                        // The tracked pointer vanished: the gesture is dropped.
                        if (!released) return@awaitEachGesture
                        // Release outcomes are checked in order: past the threshold dismisses, any
                        // other drag springs back, and a press that never moved upward counts as a
                        // tap.
                        when {
                            // For example, with a 168 px threshold an offset of -170 dismisses and
                            // -150 springs back.
                            dragOffset.floatValue <= -dismissPx -> onDismiss()
                            // Sub-threshold drags spring back; a clean tap opens
                            // the conversation via onOpen.
                            dragged -> scope.launch { animate(dragOffset.floatValue, 0f, animationSpec = spring(dampingRatio = 0.7f, stiffness = 520f)) { v, _ -> dragOffset.floatValue = v } }
                            else -> onOpen(data)
                        }
                    }
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp, end = 13.dp, top = 9.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the avatar cross-fades when the next banner comes from a different peer;
                // the same peer leaves it unchanged.
                AnimatedContent(
                    targetState = data.peer,
                    transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(140)) },
                    label = "bannerAvatar",
                ) { peer -> Avatar(peer.avatar, peer.username, 38.dp, official = peer.official) }
                Spacer(Modifier.width(11.dp))
                // The whole banner is the target, so a new message slides in from below while the
                // old text leaves upward. SizeTransform clipping keeps both texts inside the card
                // during the swap.
                AnimatedContent(
                    targetState = data,
                    transitionSpec = {
                        (slideInVertically(tween(260, easing = easeOut)) { it } +
                            fadeIn(tween(140))) togetherWith
                            (slideOutVertically(tween(220, easing = easeSettle)) { -it } +
                                fadeOut(tween(140))) using SizeTransform(clip = true)
                    },
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                    label = "bannerText",
                ) { current ->
                    Column(Modifier.fillMaxWidth()) {
                        // The name takes the remaining width and is cut with an ellipsis, so the
                        // time label on the right is never pushed out.
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                // The banner shows the sender's name.
                                text = current.peer.username,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Medium,
                                color = colors.ink0,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(8.dp))
                            // This label is fixed text and is not computed from the message's
                            // time.
                            Text("刚刚", fontSize = 10.5.sp, color = colors.ink3, maxLines = 1)
                        }
                        Spacer(Modifier.height(4.dp))
                        // The message preview renders through EmojiText.
                        EmojiText(
                            text = current.message.preview,
                            color = colors.ink1,
                            fontSize = 12.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Countdown bar along the card's bottom edge.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 13.dp, end = 13.dp, bottom = 5.dp)
                    .fillMaxWidth()
                    .height(2.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.paper2),
            ) {
                // Reading progress.value here recomposes this bar on every animation frame. The
                // clamp keeps the fill fraction within the 0 to 1 range that fillMaxWidth accepts.
                Box(
                    Modifier
                        .fillMaxWidth(progress.value.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(colors.accent.copy(alpha = 0.5f)),
                )
            }
        }
    }
}
