/*
 * Renders a circle post as a fixed-width long image in one of four layouts, and saves it as a JPEG
 * to the shared Pictures/Daymark folder. Each layout function runs twice from render: once with a
 * null canvas, only to add up the total height, and then with a real canvas sized to that height,
 * to draw. For that reason every function lays out its y positions the same way with or without a
 * canvas, and draws only behind null checks. Callers are expected to pick a style from stylesFor,
 * fetch images with loadAssets, then call render or save.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator

/**
 * 把一条圈子帖渲染成 Day Mark 版式的长图，并保存到相册（Pictures/Daymark）。 离屏
 * [Bitmap] 直出，4 种设计共用一套排版 ——
 *   * PAPER   纸页混合（默认）：作者行 + 标题 + 正文 + 媒体 + 时刻票 + 品牌尾
 *   * COVER   封面大字：图片顶头，标题与正文落在下方
 *   * EXCERPT 摘录回执：正文为主体，作者行放在尾部，左侧一道红线
 *   * MOMENT  时刻海报：大号读数，只给带事件的帖
 */
internal object PostCardExporter {

  /**
   * Output width in pixels at scale 1. The render scale multiplies it, so a scale of 0.5 gives a
   * 540-pixel-wide bitmap.
   */
  private const val WIDTH = 1080
  private const val PAD = 84f
  private const val INNER = 912 // WIDTH - 2 * PAD
  /**
   * Line cap for the body text in the PAPER layout only. COVER and EXCERPT pass their own limits
   * to layout.
   */
  private const val MAX_BODY_LINES = 14

  // —— palette（日间基准；导出图独立于主题渲染，始终纸面底色）——
  private const val PAPER = 0xFFFAF8F2.toInt()
  private const val CARD = 0xFFF3EFE6.toInt()
  private const val INK = 0xFF171512.toInt()
  private const val INK1 = 0xFF5F594F.toInt()
  private const val INK2 = 0xFF6B655C.toInt()
  private const val INK3 = 0xFF9A9287.toInt()
  private const val LINE = 0x1F171512 // rgba(23,21,18,0.12)
  private const val LINE_STRONG = 0xFFC9C0AE.toInt()
  private const val ACCENT = 0xFFB8452F.toInt()
  private const val GOLD = 0xFF8A6A1F.toInt()
  private const val GOLD_FILL = 0xFFE0B33C.toInt()

  /**
   * Geometry of the outlined text badge. authorRow uses the same pad and gap values when it
   * measures, so the name is truncated by exactly the width the badges will take.
   */
  private const val BADGE_HEIGHT = 36f
  private const val BADGE_PAD_X = 12f
  private const val BADGE_GAP = 10f
  /**
   * The ticket's height is fixed, so PAPER can reserve space for it without measuring its text.
   */
  private const val TICKET_HEIGHT = 196f

  /** 这条帖子实际能用的设计。 */
  fun stylesFor(post: CirclePost): List<PostCardStyle> = buildList {
    // PAPER is always offered and always comes first. The other styles are added only when their
    // content exists: a first image for COVER, text for EXCERPT, an event for MOMENT.
    add(PostCardStyle.PAPER)
    if (post.thumbImages.isNotEmpty()) add(PostCardStyle.COVER)
    if (post.hasText) add(PostCardStyle.EXCERPT)
    if (post.event != null) add(PostCardStyle.MOMENT)
  }

  /** 拉头像 + 至多 3 张插图，失败项直接丢弃（卡片不因单张图缺失而失败）。 */
  suspend fun loadAssets(context: Context, post: CirclePost): CardAssets =
    withContext(Dispatchers.IO) {
      // The application context is used so the IO work holds no reference to a screen's context.
      val appContext = context.applicationContext
      val avatar =
        post.author.avatar?.let {
          // A failed avatar load becomes null, and drawAvatar then draws an initial instead.
          runCatching { ImageDiskCache.load(appContext, it, 192) }.getOrNull()
        }
      val photos =
        post.thumbImages
          .take(3)
          .mapNotNull { runCatching { ImageDiskCache.load(appContext, it, 1200) }.getOrNull() }
      CardAssets(avatar, photos)
    }

  /** 渲染为位图，不落盘。 [scale] 为整体缩放。 */
  fun render(
    post: CirclePost,
    style: PostCardStyle,
    assets: CardAssets,
    scale: Float = 1f,
  ): Bitmap {
    // First pass with no canvas: the layout function only adds up y and returns the height in
    // unscaled pixels.
    val height =
      when (style) {
        PostCardStyle.PAPER -> paper(null, post, assets)
        PostCardStyle.COVER -> cover(null, post, assets)
        PostCardStyle.EXCERPT -> excerpt(null, post, assets)
        PostCardStyle.MOMENT -> moment(null, post, assets)
      }
    // Both sides are clamped to at least 1 because createBitmap rejects a zero size, for example
    // when scale rounds to 0.
    val bitmap =
      Bitmap.createBitmap(
        (WIDTH * scale).toInt().coerceAtLeast(1),
        (height * scale).toInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
      )
    // The canvas is scaled once, so every layout function can draw in 1080-wide units whatever the
    // scale.
    val canvas = Canvas(bitmap).apply { this.scale(scale, scale) }
    canvas.drawColor(PAPER) // 所有风格共用纸面底色
    when (style) {
      PostCardStyle.PAPER -> paper(canvas, post, assets)
      PostCardStyle.COVER -> cover(canvas, post, assets)
      PostCardStyle.EXCERPT -> excerpt(canvas, post, assets)
      PostCardStyle.MOMENT -> moment(canvas, post, assets)
    }
    return bitmap
  }

  /** 渲染 + 落盘。成功返回 true。 */
  suspend fun save(
    context: Context,
    post: CirclePost,
    style: PostCardStyle,
    assets: CardAssets,
  ): Boolean =
    withContext(Dispatchers.IO) {
      runCatching {
          // Any exception from render or write is caught below and turned into false. The bitmap
          // is recycled right after writing because nothing else keeps it.
          val bitmap = render(post, style, assets)
          val ok = write(context, bitmap)
          bitmap.recycle()
          ok
        }
        .getOrDefault(false)
    }

  // —— PAPER 纸页混合（默认）——

  /** @return 实际高度 */
  private fun paper(canvas: Canvas?, post: CirclePost, assets: CardAssets): Float {
    val titlePaint = textPaint(serif(bold = true), 68f, INK)
    val bodyPaint = textPaint(serif(), 42f, INK2)
    val tagPaint = textPaint(sans(), 28f, INK3)
    val statPaint = textPaint(sans(), 26f, INK3)

    // Blank title or body gives null, and the block takes up no height.
    val title = post.title.takeIf { it.isNotBlank() }?.let { layout(it, titlePaint) }
    val body = post.body.takeIf { it.isNotBlank() }?.let { layout(it, bodyPaint, MAX_BODY_LINES) }
    val tags = post.tags.take(4).joinToString("   ") { "#$it" }
    val stats = statsLine(post)
    val event = eventPlan(post)

    // The author row starts at the top padding, and y becomes the row's bottom.
    var y = authorRow(canvas, post, assets, PAD, avatarSize = 96f, nameSize = 38f, timeSize = 26f)
    y += 30f
    line(canvas, y)
    y += 38f

    title?.let {
      drawBlock(canvas, it, PAD, y)
      y += it.height + 26f
    }
    body?.let {
      drawBlock(canvas, it, PAD, y)
      y += it.height + 24f
    }

    val photos = assets.photos.take(3)
    if (photos.isNotEmpty()) {
      // For a single photo, 608 is two-thirds of INNER (912 × 2/3). Two photos get (912 − 16) / 2
      // = 448 wide each and 448 × 2/3 ≈ 298.7 high. Three get (912 − 32) / 3 ≈ 293.3 square.
      val h =
        when (photos.size) { // 1 张与 2 张为 3:2，3 张方图
          1 -> 608f
          2 -> (INNER - 16f) / 2f * 2f / 3f
          else -> (INNER - 2 * 16f) / 3f
        }
      if (canvas != null) {
        if (photos.size == 1) {
          drawPhoto(canvas, photos[0], RectF(PAD, y, PAD + INNER, y + h), radius = 26f)
        } else {
          val w = (INNER - (photos.size - 1) * 16f) / photos.size
          photos.forEachIndexed { i, bmp ->
            val x = PAD + i * (w + 16f)
            drawPhoto(canvas, bmp, RectF(x, y, x + w, y + h), radius = 20f)
          }
        }
      }
      y += h + 26f
    }

    if (tags.isNotEmpty() || stats.isNotEmpty()) {
      y += 6f
      if (canvas != null) {
        // The stats go on the right, and the tags get what is left, but never less than 120. So
        // long stats can overlap the tags rather than squeeze them away.
        val statW = if (stats.isNotEmpty()) statPaint.measureText(stats) + 28f else 0f
        val tagW = (INNER - statW).coerceAtLeast(120f)
        val ellipsized =
          TextUtils.ellipsize(tags, tagPaint, tagW, TextUtils.TruncateAt.END).toString()
        canvas.drawText(ellipsized, PAD, y + 30f, tagPaint)
        if (stats.isNotEmpty()) {
          // The paint's alignment is switched to RIGHT only to anchor the stats at the right edge,
          // and then set back.
          statPaint.textAlign = Paint.Align.RIGHT
          canvas.drawText(stats, PAD + INNER, y + 30f, statPaint)
          statPaint.textAlign = Paint.Align.LEFT
        }
      }
      y += 44f
    }

    // The ticket is added only when eventPlan finds an event. Its height is constant, so the
    // measuring pass needs no drawing.
    event?.let {
      y += 34f
      drawTicket(canvas, it, y)
      y += TICKET_HEIGHT
    }

    y += 54f
    drawBrand(canvas, y)
    y += 44f
    // The bottom padding is added here so the returned value is the full bitmap height.
    return y + PAD
  }

  // —— COVER 封面大字 ——
  // 图片顶头全幅，标题与正文落在下方；只用首张图。

  private fun cover(canvas: Canvas?, post: CirclePost, assets: CardAssets): Float {
    // The cover band spans the full 1080 width with no side padding, unlike the other blocks.
    val coverH = 720f
    if (canvas != null) {
      val bmp = assets.photos.firstOrNull()
      if (bmp != null) {
        drawPhotoRaw(canvas, bmp, RectF(0f, 0f, WIDTH.toFloat(), coverH))
      } else {
        // Without a photo, a flat CARD block fills the same 720-pixel band, so the text below
        // keeps its place.
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), coverH, fill(CARD)) // 无图降级成色块
      }
    }

    // The author row starts 52 pixels below the cover band, at y = 772.
    var y = authorRow(canvas, post, assets, coverH + 52f, avatarSize = 76f, nameSize = 34f, timeSize = 24f)
    y += 34f

    post.title.takeIf { it.isNotBlank() }?.let {
      val titleLayout = layout(it, textPaint(serif(bold = true), 64f, INK), maxLines = 3)
      drawBlock(canvas, titleLayout, PAD, y)
      y += titleLayout.height + 24f
    }
    post.body.takeIf { it.isNotBlank() }?.let {
      val bodyLayout = layout(it, textPaint(serif(), 40f, INK2), maxLines = 5)
      drawBlock(canvas, bodyLayout, PAD, y)
      y += bodyLayout.height + 22f
    }

    // The event strip takes a fixed 96 pixels (22 + 8 + 66), whatever the event text is.
    eventPlan(post)?.let { ev ->
      y += 22f
      line(canvas, y)
      y += 8f
      if (canvas != null) {
        val verbPaint = textPaint(sans(), 26f, INK2)
        val valuePaint = textPaint(serif(bold = true), 32f, INK)
        val valueText = ev.readout()
        // The readout is drawn first, right-aligned, so its measured width decides how much room
        // the ellipsized title gets, with a minimum of 120.
        valuePaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(valueText, PAD + INNER, y + 42f, valuePaint)
        val verbW = (INNER - valuePaint.measureText(valueText) - 32f).coerceAtLeast(120f)
        val verb =
          TextUtils.ellipsize("时刻 · ${ev.title}", verbPaint, verbW, TextUtils.TruncateAt.END)
            .toString()
        canvas.drawText(verb, PAD, y + 42f, verbPaint)
        valuePaint.textAlign = Paint.Align.LEFT
      }
      y += 66f
      line(canvas, y)
    }

    y += 46f
    drawBrand(canvas, y)
    y += 44f
    return y + PAD
  }

  // —— EXCERPT 摘录回执 ——
  // 正文为主体，作者行放在尾部。

  private fun excerpt(canvas: Canvas?, post: CirclePost, assets: CardAssets): Float {
    // EXCERPT puts the brand mark at the top, and the author row goes at the end instead.
    var y = PAD
    drawBrand(canvas, y)
    if (canvas != null) {
      val tagPaint = textPaint(sans(), 26f, INK3)
      tagPaint.textAlign = Paint.Align.RIGHT
      canvas.drawText("摘录", PAD + INNER, y + 26f, tagPaint)
      tagPaint.textAlign = Paint.Align.LEFT
    }
    // After the brand line, y jumps to a fixed 216, not to a position worked out from it.
    y = 216f

    val hasTitle = post.title.isNotBlank()
    // The small title above is shown only when both title and body are present. Otherwise the
    // title, if any, becomes the main text below.
    if (hasTitle && post.body.isNotBlank()) {
      val titleLayout = layout(post.title, textPaint(sans(), 30f, INK2), maxLines = 2)
      drawBlock(canvas, titleLayout, PAD, y)
      y += titleLayout.height + 28f
    }

    val main = post.body.ifBlank { post.title } // 正文为空时回退标题
    val bodyLayout =
      layout(main, textPaint(serif(), 58f, INK), maxLines = 12, lineSpacing = 22f)
    drawBlock(canvas, bodyLayout, PAD, y)
    y += bodyLayout.height + 52f

    if (canvas != null) {
      // This short accent rule, 64 pixels long, separates the excerpt from the author row that
      // follows.
      canvas.drawLine(
        PAD,
        y,
        PAD + 64f,
        y,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = ACCENT
          strokeWidth = 3f
          strokeCap = Paint.Cap.ROUND
        },
      )
    }
    y += 54f
    y = authorRow(canvas, post, assets, y, avatarSize = 72f, nameSize = 34f, timeSize = 24f)

    y += 52f
    return y + PAD
  }

  // —— MOMENT 时刻海报 ——
  // 大号读数为主体。

  private fun moment(canvas: Canvas?, post: CirclePost, assets: CardAssets): Float {
    // Without an event this layout falls back to EXCERPT for both passes, so the measured height
    // and the drawing still agree.
    val event = eventPlan(post) ?: return excerpt(canvas, post, assets) // 防御：调用方已筛

    var y = PAD
    drawBrand(canvas, y)
    if (canvas != null) {
      val kindPaint = textPaint(sans(), 26f, INK3)
      kindPaint.textAlign = Paint.Align.RIGHT
      canvas.drawText("时刻", PAD + INNER, y + 26f, kindPaint)
      kindPaint.textAlign = Paint.Align.LEFT
    }
    // The fixed 116-pixel step leaves room for the brand line before the author row.
    y += 116f

    y = authorRow(canvas, post, assets, y, avatarSize = 72f, nameSize = 34f, timeSize = 24f)
    y += 38f
    line(canvas, y)
    y += 64f

    if (canvas != null) {
      val titlePaint = textPaint(serif(bold = true), 62f, INK)
      val title =
        TextUtils.ellipsize(event.title, titlePaint, INNER.toFloat(), TextUtils.TruncateAt.END)
          .toString()
      canvas.drawText(title, PAD, y + 56f, titlePaint)
    }
    y += 116f

    // The verb line takes 48 pixels only when the verb is not blank, so today and ended events
    // give a shorter card.
    if (event.verb.isNotBlank()) {
      canvas?.drawText(event.verb, PAD, y + 28f, textPaint(sans(), 30f, INK2))
      y += 48f
    }

    // The value starts at 156 pixels and is shrunk by drawFitted until it fits in INNER. The space
    // set aside stays at 172 pixels whatever size it ends up drawn at.
    drawFitted(canvas, event.value, PAD, y + 130f, textPaint(serif(bold = true), 156f, INK), INNER.toFloat())
    y += 172f

    val detailPaint = textPaint(sans(), 28f, INK3)
    // Each detail that is not blank adds one 46-pixel line, in the order date, secondary, repeat.
    listOf(event.date, event.secondary, event.repeat)
      .filter { it.isNotBlank() }
      .forEach {
        canvas?.drawText(it, PAD, y + 30f, detailPaint)
        y += 46f
      }

    y += 24f
    return y + PAD
  }

  /** today / ended 时 verb 留空。 */
  private class EventPlan(
    val title: String,
    val verb: String,
    val value: String,
    val date: String,
    val secondary: String,
    val repeat: String,
  ) {
    /**
     * The readout is the verb and value joined by a space, or just the value when the verb is
     * blank.
     */
    fun readout(): String = if (verb.isBlank()) value else "$verb $value"
  }

  /**
   * Turns the post's event into display strings using the current clock, so the same post can read
   * differently at different times.
   */
  private fun eventPlan(post: CirclePost): EventPlan? {
    val wire = post.event ?: return null
    // The event gets an id made from the post id, which is used only for this calculation.
    val event = wire.toEvent("share-${post.id}")
    val timing = TimingCalculator.of(event, System.currentTimeMillis())
    val value =
      when {
        timing.status == Timing.Status.ENDED -> "已结束"
        timing.today -> "今天"
        else -> "${timing.primary}${timing.unit}"
      }
    val verb = if (timing.status == Timing.Status.ENDED || timing.today) "" else timing.verb
    // The date line is formatted in the event's own time zone, as given by the wire data.
    val zone = TimingCalculator.zoneOf(wire.timezone)
    return EventPlan(
      title = wire.title,
      verb = verb,
      value = value,
      date = TimingCalculator.meta(timing, zone, true),
      secondary = if (timing.today || timing.status == Timing.Status.ENDED) "" else timing.secondary,
      repeat = if (wire.recurrence != null) TimingCalculator.recurrenceLabel(event) else "",
    )
  }

  /**
   * Counts of zero are left out, so the line is empty when a post has neither likes nor comments.
   */
  private fun statsLine(post: CirclePost): String =
    buildList {
        if (post.likeCount > 0) add("${post.likeCount} 喜欢")
        if (post.commentCount > 0) add("${post.commentCount} 回复")
      }
      .joinToString("  ·  ")

  /**
   * 头像 + 作者名 + 认证徽标 + 时间/地区。
   *
   * @return 行底 y
   */
  private fun authorRow(
    canvas: Canvas?,
    post: CirclePost,
    assets: CardAssets,
    y: Float,
    avatarSize: Float,
    nameSize: Float,
    timeSize: Float,
  ): Float {
    // Without a canvas only the name measuring below runs, and the row still reports its height as
    // avatarSize.
    if (canvas != null) drawAvatar(canvas, post, assets, PAD, y, avatarSize)

    val textX = PAD + avatarSize + 22f
    val nameColor = if (post.author.member) GOLD else INK
    val namePaint = textPaint(sans(bold = true), nameSize, nameColor)
    val timePaint = textPaint(sans(), timeSize, INK3)

    // 先量徽标总宽，再省略用户名，留出位置
    val marks = mutableListOf<Int>()
    if (post.author.official) marks.add(MARK_OFFICIAL)
    if (post.author.member) marks.add(MARK_MEMBER)
    if (post.author.beta) marks.add(MARK_BETA)
    // The badge widths are added up ahead of time. The beta badge counts its measured text plus
    // padding and gap, and each drawn mark counts MARK_SIZE + 10 = 44.
    val marksWidth =
      marks.sumOf {
        if (it == MARK_BETA) {
          (textPaint(sans(), 22f, INK1).measureText("内测") + BADGE_PAD_X * 2).toDouble() + BADGE_GAP
        } else {
          (MARK_SIZE + 10f).toDouble()
        }
      }
    // With a 96-pixel avatar the text starts 118 pixels in, so with official and member marks the
    // name gets 912 − 118 − 88 − 12 = 694 pixels. It never gets less than 96.
    val nameMaxW = (INNER - (textX - PAD) - marksWidth.toFloat() - 12f).coerceAtLeast(96f)
    val name =
      TextUtils.ellipsize(post.author.username, namePaint, nameMaxW, TextUtils.TruncateAt.END)
        .toString()

    if (canvas != null) {
      // The name baseline and the meta line sit at fixed fractions of the avatar height, 0.42 and
      // 0.88, so the row scales with avatarSize.
      val baseline = y + avatarSize * 0.42f
      canvas.drawText(name, textX, baseline, namePaint)
      // The marks start 10 pixels after the truncated name as actually drawn, not after the most
      // room the name could have had.
      var cursor = textX + namePaint.measureText(name) + 10f
      val markMid = baseline - nameSize * 0.34f
      for (mark in marks) {
        cursor =
          when (mark) {
            MARK_OFFICIAL -> {
              officialSeal(canvas, cursor, markMid)
              cursor + MARK_SIZE + 10f
            }

            MARK_MEMBER -> {
              crown(canvas, cursor, markMid)
              cursor + MARK_SIZE + 10f
            }

            // badge returns the x after its own width plus BADGE_GAP, which matches the width
            // counted in marksWidth.
            MARK_BETA -> badge(canvas, "内测", cursor, baseline, sans(), INK1, LINE_STRONG, dashed = true)

            else -> cursor
          }
      }
      canvas.drawText(metaLine(post), textX, y + avatarSize * 0.88f, timePaint)
    }
    return y + avatarSize
  }

  /**
   * Tags that decide which author mark is drawn, listed in the order they are drawn.
   */
  private const val MARK_OFFICIAL = 1
  private const val MARK_MEMBER = 2
  private const val MARK_BETA = 3
  private const val MARK_SIZE = 34f

  /**
   * 官方认证章：纸色外圈 + 金底圆章 + 勾。[x] 为左边缘，[cy] 为垂直中心。全部用 Canvas 内置图元。
   */
  private fun officialSeal(canvas: Canvas, x: Float, cy: Float) {
    // Centred in the MARK_SIZE box. The paper-coloured outer ring is drawn first, so the gold seal
    // stands apart from whatever lies under it.
    val c = x + MARK_SIZE / 2f
    canvas.drawCircle(c, cy, 17f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PAPER })
    canvas.drawCircle(c, cy, 13f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD_FILL })
    val check =
      Path().apply {
        moveTo(c - 5.2f, cy - 3.38f)
        lineTo(c, cy + 4.68f)
        lineTo(c + 5.2f, cy - 3.38f)
      }
    canvas.drawPath(
      check,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = INK
        style = Paint.Style.STROKE
        strokeWidth = 3.64f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
      },
    )
  }

  /** 金皇冠（member），[x,cy] 为绘制盒左中点。 */
  private fun crown(canvas: Canvas, x: Float, cy: Float) {
    val crown =
      Path().apply {
        moveTo(x + 7.7272725f, cy + 10.2f)
        lineTo(x + 6.181818f, cy - 4.0181813f)
        lineTo(x + 13.6f, cy + 1.8545455f)
        lineTo(x + 18.545454f, cy - 6.4909086f)
        lineTo(x + 23.490908f, cy + 1.8545455f)
        lineTo(x + 30.90909f, cy - 4.0181813f)
        lineTo(x + 29.363636f, cy + 10.2f)
        close()
      }
    canvas.drawPath(
      crown,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GOLD
        style = Paint.Style.STROKE
        strokeWidth = 2.4f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
      },
    )
    // The crown's base line is drawn on its own, below the closed outline.
    val baseY = cy + 15.145454f
    canvas.drawLine(
      x + 8.345454f,
      baseY,
      x + 28.745455f,
      baseY,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GOLD
        strokeWidth = 2.4f
        strokeCap = Paint.Cap.ROUND
      },
    )
  }

  /** 作者名下的元信息：时刻 + 可选地区。 */
  private fun metaLine(post: CirclePost): String = buildString {
    // The meta line is the post's creation time, with the region added only when it is not blank.
    append(TimingCalculator.moment(post.createdAt))
    if (post.region.isNotBlank()) append(" · ").append(post.region)
  }

  // —— 时刻票 ——

  private fun drawTicket(canvas: Canvas?, event: EventPlan, y: Float) {
    if (canvas == null) return
    // The ticket spans the inner width. The fill is drawn before the outline so the border stays
    // visible.
    val rect = RectF(PAD, y, PAD + INNER, y + TICKET_HEIGHT)
    canvas.drawRoundRect(rect, 28f, 28f, fill(CARD))
    canvas.drawRoundRect(rect, 28f, 28f, stroke(2f))

    canvas.drawText("时刻", PAD + 36f, y + 48f, textPaint(sans(), 24f, INK3))
    val titlePaint = textPaint(serif(bold = true), 40f, INK)
    canvas.drawText(
      TextUtils.ellipsize(event.title, titlePaint, 470.72f, TextUtils.TruncateAt.END)
        .toString(),
      PAD + 36f,
      y + 104f,
      titlePaint,
    )

    val perforation =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LINE_STRONG
        style = Paint.Style.STROKE
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(9f, 9f), 0f)
      }
    // A dashed line splits the ticket at 60% of the inner width, at x = 84 + 547.2 = 631.2. The
    // right part holds the readout.
    val splitX = PAD + INNER * 0.60f
    canvas.drawLine(splitX, y + 30f, splitX, y + TICKET_HEIGHT - 30f, perforation)

    val rightX = PAD + INNER - 36f
    if (event.verb.isNotBlank()) {
      val verbPaint =
        textPaint(sans(), 24f, INK3).apply {
          textAlign = Paint.Align.RIGHT
        }
      canvas.drawText(event.verb, rightX, y + 58f, verbPaint)
    }
    // 读数右对齐，放不下时逐级缩小
    drawFitted(
      canvas,
      event.value,
      rightX,
      y + 126f,
      textPaint(serif(bold = true), 68f, INK),
      INNER * 0.4f - 48f,
      alignRight = true,
    )
    val datePaint =
      textPaint(sans(), 22f, INK3).apply {
        textAlign = Paint.Align.RIGHT
      }
    canvas.drawText(
      TextUtils.ellipsize(event.date, datePaint, INNER * 0.4f - 48f, TextUtils.TruncateAt.END)
        .toString(),
      rightX,
      y + 164f,
      datePaint,
    )
  }

  // —— 品牌尾：⌖─ 时迹 · 圈子 ——

  private fun drawBrand(canvas: Canvas?, y: Float) {
    // Nothing is drawn in the measuring pass. Callers step y past the brand line themselves.
    if (canvas == null) return
    val m = y + 16f
    // The dot and stroke form the mark, and the label starts at PAD + 50 after them.
    canvas.drawCircle(PAD + 34f / 3f, m, 16f / 3f, fill(ACCENT))
    canvas.drawLine(
      PAD + 62f / 3f,
      m,
      PAD + 32f,
      m,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = INK
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
      },
    )
    val sizePx = 25f
    val inkPaint = textPaint(sans(bold = true), sizePx, INK1)
    val softPaint = textPaint(sans(), sizePx, INK3)
    canvas.drawText("时迹", PAD + 50f, y + 28f, inkPaint)
    // The second part of the label starts where the measured bold word ends, so the two paints
    // join with no gap.
    canvas.drawText(" · 圈子", PAD + 50f + inkPaint.measureText("时迹"), y + 28f, softPaint)
  }

  // —— 绘制原语 ——

  private fun drawAvatar(
    canvas: Canvas,
    post: CirclePost,
    assets: CardAssets,
    x: Float,
    y: Float,
    size: Float,
  ) {
    val half = size / 2f
    val cx = x + half
    val cy = y + half
    // The circular clip is pushed with save and removed by restore, so only the avatar content is
    // clipped, not the outline drawn after it.
    canvas.save()
    canvas.clipPath(Path().apply { addCircle(cx, cy, half, Path.Direction.CW) })
    val bmp = assets.avatar
    if (bmp != null) {
      drawPhotoRaw(canvas, bmp, RectF(x, y, x + size, y + size))
    } else {
      canvas.drawColor(CARD)
      // The first code point of the trimmed name is taken, so a surrogate pair is never split. A
      // blank name uses a fixed glyph instead.
      val initial = post.author.username.trim().let { if (it.isEmpty()) "时" else it.substring(0, it.offsetByCodePoints(0, 1)) }
      val initialPaint = textPaint(serif(bold = true), size * 0.42f, INK2)
      initialPaint.textAlign = Paint.Align.CENTER
      canvas.drawText(initial, cx, cy + size * 0.15f, initialPaint)
    }
    canvas.restore()
    // The 2-pixel ring is drawn 1 pixel inside the radius, after restore, so the clip does not cut
    // it.
    canvas.drawCircle(cx, cy, half - 1f, stroke(2f, LINE_STRONG))
  }

  /** 圆角裁切绘制。 */
  private fun drawPhoto(canvas: Canvas, bitmap: Bitmap, dest: RectF, radius: Float) {
    canvas.save()
    canvas.clipPath(Path().apply { addRoundRect(dest, radius, radius, Path.Direction.CW) })
    drawPhotoRaw(canvas, bitmap, dest)
    canvas.restore()
  }

  /** 居中裁切到 [dest] 比例。 */
  private fun drawPhotoRaw(canvas: Canvas, bitmap: Bitmap, dest: RectF) {
    // Example: a 1200 × 800 source (ratio 1.5) going into a square tile (ratio 1) takes the first
    // branch. w = 800 and x = 200, so the centre 800 × 800 region is drawn.
    val srcRatio = bitmap.width.toFloat() / bitmap.height
    val dstRatio = dest.width() / dest.height()
    val src =
      if (srcRatio > dstRatio) {
        val w = (bitmap.height * dstRatio).toInt().coerceAtLeast(1)
        val x = (bitmap.width - w) / 2
        Rect(x, 0, x + w, bitmap.height)
      } else {
        val h = (bitmap.width / dstRatio).toInt().coerceAtLeast(1)
        val y = (bitmap.height - h) / 2
        Rect(0, y, bitmap.width, y + h)
      }
    canvas.drawBitmap(bitmap, src, dest, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
  }

  /** 大号读数装进容器：逐级缩小直到放得下（最小 18），不做省略。 */
  private fun drawFitted(
    canvas: Canvas?,
    text: String,
    x: Float,
    baseline: Float,
    paint: TextPaint,
    maxWidth: Float,
    alignRight: Boolean = false,
  ) {
    if (canvas == null) return
    val full = paint.textSize
    // The size steps down by 2 until the text fits or reaches 18. Text that is still too wide at
    // 18 is drawn anyway, overflowing.
    while (paint.textSize > 18f && paint.measureText(text) > maxWidth) {
      paint.textSize -= 2f
    }
    paint.textAlign = if (alignRight) Paint.Align.RIGHT else Paint.Align.LEFT
    canvas.drawText(text, x, baseline, paint)
    // Alignment and size are put back because callers may pass in a paint they use again.
    paint.textAlign = Paint.Align.LEFT
    paint.textSize = full
  }

  private fun line(canvas: Canvas?, y: Float) {
    canvas?.drawLine(PAD, y, PAD + INNER, y, stroke(2f))
  }

  private fun textPaint(typeface: Typeface, sizePx: Float, color: Int): TextPaint =
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      this.typeface = typeface
      textSize = sizePx
      this.color = color
    }

  private fun layout(
    text: String,
    paint: TextPaint,
    maxLines: Int = Int.MAX_VALUE,
    lineSpacing: Float = 14f,
  ): StaticLayout =
    StaticLayout.Builder.obtain(text, 0, text.length, paint, INNER)
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setLineSpacing(lineSpacing, 1f)
      .setIncludePad(false)
      .setMaxLines(maxLines)
      .setEllipsize(TextUtils.TruncateAt.END)
      .build()

  private fun fill(color: Int): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = color
      style = Paint.Style.FILL
    }

  private fun stroke(width: Float, color: Int = LINE): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = color
      style = Paint.Style.STROKE
      strokeWidth = width
    }

  private fun sans(bold: Boolean = false): Typeface =
    Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)

  private fun serif(bold: Boolean = false): Typeface =
    Typeface.create(Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)

  /**
   * The layout is drawn at the origin, so the canvas is shifted to (x, y) for the draw and then
   * restored.
   */
  private fun drawBlock(canvas: Canvas?, block: StaticLayout, x: Float, y: Float) {
    if (canvas == null) return
    canvas.save()
    canvas.translate(x, y)
    block.draw(canvas)
    canvas.restore()
  }

  /**
   * 圆角描边徽标（如「内测」），可选虚线描边。官方章与会员金皇冠是图形，见 [officialSeal]/[crown]。
   * @return 下一个徽标的起始 x。
   */
  private fun badge(
    canvas: Canvas,
    text: String,
    x: Float,
    baseline: Float,
    typeface: Typeface,
    textColor: Int,
    borderColor: Int,
    dashed: Boolean = false,
  ): Float {
    val textPaint = textPaint(typeface, 22f, textColor)
    val textWidth = textPaint.measureText(text)
    val width = BADGE_PAD_X * 2 + textWidth
    // The box is centred 13 pixels above the baseline. Half the 36-pixel height is 18, so its top
    // is 31 pixels above the baseline.
    val top = baseline - 13f - BADGE_HEIGHT / 2f
    val rect = RectF(x, top, x + width, top + BADGE_HEIGHT)
    val border =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = borderColor
        style = Paint.Style.STROKE
        strokeWidth = 2f
        if (dashed) pathEffect = DashPathEffect(floatArrayOf(11f, 8f), 0f)
      }
    canvas.drawRoundRect(rect, 10f, 10f, border)
    canvas.drawText(text, rect.left + BADGE_PAD_X, rect.top + BADGE_HEIGHT / 2f + 8f, textPaint)
    return rect.right + BADGE_GAP
  }

  // —— 落盘 ——

  internal fun write(context: Context, bitmap: Bitmap): Boolean {
    // The file name comes from the current time in milliseconds, and the same name is used for
    // both storage paths.
    val fileName = "daymark-${System.currentTimeMillis()}.jpg"
    val resolver = context.contentResolver
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values =
        ContentValues().apply {
          put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
          put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
          put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Daymark")
          // IS_PENDING = 1 hides the entry from other apps until the bytes are written. It is
          // cleared below after a successful write; a failed write deletes the entry instead.
          put(MediaStore.Images.Media.IS_PENDING, 1)
        }
      // A null insert result means MediaStore made no entry, so nothing is left behind to clean
      // up.
      val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
      val ok =
        runCatching {
            // A null output stream counts as failure, the same as compress returning false or
            // throwing.
            resolver.openOutputStream(uri)?.use { out ->
              bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            } ?: false
          }
          .getOrDefault(false)
      if (!ok) {
        runCatching { resolver.delete(uri, null, null) }
        return false
      }
      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      // A failure to clear the pending flag is ignored, and the method still returns true once the
      // bytes are written.
      runCatching { resolver.update(uri, values, null, null) }
      ok
    } else {
      runCatching {
          @Suppress("DEPRECATION")
          val dir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Daymark")
          // The result of mkdirs is not checked. If the folder is missing, the FileOutputStream
          // below throws and the write gives false.
          dir.mkdirs()
          val file = File(dir, fileName)
          // The file is written into the public Pictures/Daymark folder first, then handed to
          // the media scanner. Success requires the compress to succeed.
          val written = FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out) }
          if (written) MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
          written
        }
        .getOrDefault(false)
    }
  }
}
