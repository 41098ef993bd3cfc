/*
 * Holds the app's icons as vector images, each built from one or more SVG path strings on a 24 by
 * 24 viewport. Every icon property is a lazy value, so its strings are parsed and its ImageVector
 * assembled only on first read, and later reads return that same instance. All icons except
 * heartFilled go through lineIcon, which turns each string into its own black stroked path with
 * round caps and joins at one shared width. heartFilled instead fills the HEART_PATH outline.
 * Icons do not depend on one another, so they can be read in any order.
 */
package plan.jiyiho.cn.daymark.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * App icon set, bundled as SVG path data on a 24x24 viewport and built lazily
 * as native vectors. Line icons are stroked with round caps and joins via [lineIcon].
 */
object DaymarkIcons {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first reads still build this vector
     * only once. No width is passed, so lineIcon's 1.7 default applies.
     */
    val clock by lazy {
        lineIcon("M12 3.6a8.4 8.4 0 1 1 0 16.8 8.4 8.4 0 0 1 0-16.8Z", "M12 7.4V12l3.1 2")
    }

    /**
     * Each of the four strings becomes a separate path in one vector, and all four get the same
     * 1.7 stroke width, because lineIcon applies one width to every path of an icon.
     */
    val grid by lazy {
        lineIcon(
            "M5.6 3.6h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2Z",
            "M15.4 3.6h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2Z",
            "M5.6 13.4h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2Z",
            "M15.4 13.4h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2Z",
        )
    }

    /**
     * strokeWidth comes after the vararg strings, so Kotlin accepts it only as a named argument. A
     * width of 1.6 draws slightly thinner lines than the 1.7 default.
     */
    val Storage by lazy {
        lineIcon(
            "M12 3.4c3.7 0 6.6 1.2 6.6 2.7s-2.9 2.7-6.6 2.7-6.6-1.2-6.6-2.7S8.3 3.4 12 3.4Z",
            "M5.4 6.1v11.8c0 1.5 2.9 2.7 6.6 2.7s6.6-1.2 6.6-2.7V6.1",
            "M5.4 12c0 1.5 2.9 2.7 6.6 2.7s6.6-1.2 6.6-2.7",
            strokeWidth = 1.6f,
        )
    }

    /**
     * One string may hold several subpaths, as the first does with its repeated M commands; that
     * string becomes a single path, while each further string becomes a path of its own. Both
     * forms look the same here because every path gets identical stroke settings.
     */
    val Sliders by lazy {
        lineIcon(
            "M4 7h10M18 7h2M4 17h3M11 17h9",
            "M14 7a2 2 0 1 0 4 0 2 2 0 1 0-4 0",
            "M7 17a2 2 0 1 0 4 0 2 2 0 1 0-4 0",
        )
    }

    val circle by lazy {
        lineIcon(
            "M9 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6Z",
            "M15.8 10.2a2.4 2.4 0 1 0 0-4.8 2.4 2.4 0 0 0 0 4.8Z",
            "M3.5 19c0-2.9 2.2-4.6 5.5-4.6s5.5 1.7 5.5 4.6",
            "M15.6 14.8c2.9.2 4.9 1.8 4.9 4.2",
        )
    }

    val person by lazy {
        lineIcon(
            "M12 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8Z",
            "M4.8 20c0-3.6 3.2-5.6 7.2-5.6s7.2 2 7.2 5.6",
        )
    }

    /**
     * Reuses HEART_PATH with the default stroke. The constant is a compile-time value and this
     * body runs only on first read, so declaring the constant at the end of the object does not
     * matter.
     */
    val heart by lazy { lineIcon(HEART_PATH) }

    // Same heart shape, filled instead of stroked.
    val heartFilled by lazy {
        // Built directly instead of through lineIcon, because lineIcon only strokes. addPath gets
        // only a fill here, so no outline is drawn around the shape. The size and viewport match
        // lineIcon's, so both heart vectors share the same 24 by 24 geometry.
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(pathData = addPathNodes(HEART_PATH), fill = SolidColor(Color.Black))
            .build()
    }

    val comment by lazy {
        lineIcon("M5.5 5h13a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H10l-4.5 3.4V16h-2a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2Z")
    }

    val Chat by lazy {
        // The second string draws segments only 0.01 long. With round caps, each renders as a dot
        // about as wide as the stroke, 1.7 units here, rather than vanishing.
        lineIcon(
            "M20 11.6c0 3.9-3.6 7-8 7-1 0-2-.2-2.9-.5L5 19.6l1-3.2c-1.3-1.2-2-2.8-2-4.8 0-3.9 3.6-7 8-7s8 3.1 8 7Z",
            "M8.6 11.7h.01M12 11.7h.01M15.4 11.7h.01",
        )
    }

    val reply by lazy {
        lineIcon("M9.5 6.2L4.4 11.3l5.1 5.1", "M4.6 11.3h8c3.6 0 5.8 2 5.8 5.4")
    }

    val ThumbUp by lazy {
        lineIcon(
            "M7.4 10.4v9.2H4.6a1 1 0 0 1-1-1v-7.2a1 1 0 0 1 1-1h2.8Z",
            "M7.4 19.6h8c.9 0 1.7-.6 1.9-1.5l1.2-5.3a1.8 1.8 0 0 0-1.8-2.2h-4.9l.7-3.5a1.9 1.9 0 0 0-1.9-2.3c-.5 0-1 .3-1.3.7l-2.9 5.5",
        )
    }

    /**
     * A single open path: the round join softens the point at the middle vertex, and the round
     * caps soften both free ends.
     */
    val ChevronDown by lazy { lineIcon("M6.5 9.5l5.5 5.5 5.5-5.5") }

    val Search by lazy {
        lineIcon("M11 4.4a6.6 6.6 0 1 1 0 13.2 6.6 6.6 0 0 1 0-13.2Z", "M15.8 15.8l4.2 4.2", strokeWidth = 1.6f)
    }

    /**
     * At width 1.6 on a 24-unit viewport drawn at the default 24dp, a line is 1.6dp thick.
     * Thickness scales with the drawn size, so at 48dp it becomes 3.2dp.
     */
    val ArrowUp by lazy { lineIcon("M12 19V6M6 12l6-6 6 6", strokeWidth = 1.6f) }

    val ArrowDown by lazy { lineIcon("M12 5v13M6 12l6 6 6-6", strokeWidth = 1.6f) }

    /**
     * Width 2.2 makes these two crossing strokes heavier than most icons here; the crossing needs
     * no join because the strokes are separate subpaths.
     */
    val plus by lazy { lineIcon("M12 5v14M5 12h14", strokeWidth = 2.2f) }

    val back by lazy { lineIcon("M15 5l-7 7 7 7", strokeWidth = 2f) }

    val chevronLeft by lazy { lineIcon("M14.5 6l-6 6 6 6") }

    val chevronRight by lazy { lineIcon("M9.5 6l6 6-6 6") }

    val pin by lazy {
        lineIcon("M9 3h6l-1 6 3 3H7l3-3-1-6Z", "M12 12v9")
    }

    val edit by lazy { lineIcon("M4 20h4L20 8l-4-4L4 16v4Z", "M13 7l4 4") }

    val expand by lazy {
        lineIcon("M9 4H4v5", "M15 4h5v5", "M15 20h5v-5", "M9 20H4v-5", strokeWidth = 1.7f)
    }

    val Collapse by lazy {
        lineIcon("M4 9h5V4", "M20 9h-5V4", "M20 15h-5v5", "M4 15h5v5", strokeWidth = 1.7f)
    }

    val Calendar by lazy {
        lineIcon("M6.5 5h11a3 3 0 0 1 3 3v8.5a3 3 0 0 1-3 3h-11a3 3 0 0 1-3-3V8a3 3 0 0 1 3-3Z", "M3.5 9.5h17M8 3v4M16 3v4")
    }

    val check by lazy { lineIcon("M5 12.5l4.5 4.5L19 7.5", strokeWidth = 2f) }

    val DoubleCheck by lazy { lineIcon("M3 12.6l4 4L15 7.4", "M10 14.6l2.2 2.2L21 8") }

    val close by lazy { lineIcon("M6 6l12 12M18 6L6 18", strokeWidth = 2f) }

    /**
     * With width 3, each 0.01-long segment becomes a round dot about 3 units across, giving three
     * dots centered at x = 6, 12 and 18 on y = 12.
     */
    val more by lazy { lineIcon("M6 12h.01M12 12h.01M18 12h.01", strokeWidth = 3f) }

    val send by lazy { lineIcon("M4.2 11.6L20 4.6l-3.8 15.2-4.6-5.6-7.4-2.6Z", "M11.6 14.2L20 4.6") }

    val Share by lazy {
        lineIcon("M12 15V4", "M8.2 7.8L12 4l3.8 3.8", "M5 13.4v4.8A1.8 1.8 0 0 0 6.8 20h10.4a1.8 1.8 0 0 0 1.8-1.8v-4.8")
    }

    val trash by lazy {
        lineIcon("M4.5 7h15", "M9.5 7V4.8h5V7", "M6.6 7l.8 11.6a1.9 1.9 0 0 0 1.9 1.8h5.4a1.9 1.9 0 0 0 1.9-1.8L17.4 7", "M10.2 11v6M13.8 11v6")
    }

    val image by lazy {
        lineIcon("M4.6 4.8h14.8a1.6 1.6 0 0 1 1.6 1.6v11.2a1.6 1.6 0 0 1-1.6 1.6H4.6A1.6 1.6 0 0 1 3 17.6V6.4a1.6 1.6 0 0 1 1.6-1.6Z", "M3.4 16.4l4.6-4.6 3.9 3.9 2.3-2.3 6.4 5.6", "M15.6 9.6a1.3 1.3 0 1 0 0-2.6 1.3 1.3 0 0 0 0 2.6Z")
    }

    val Camera by lazy {
        lineIcon("M4.4 8.4h2.8L8.9 6.2h6.2l1.7 2.2h2.8a1.4 1.4 0 0 1 1.4 1.4v8.4a1.4 1.4 0 0 1-1.4 1.4H4.4A1.4 1.4 0 0 1 3 18.2V9.8a1.4 1.4 0 0 1 1.4-1.4Z", "M12 16.2a3.2 3.2 0 1 0 0-6.4 3.2 3.2 0 0 0 0 6.4Z")
    }

    /**
     * The second string is a 0.02-unit vertical segment. At width 2.2 with round caps, it shows as
     * a dot roughly 2.2 units across inside the outline.
     */
    val Tag by lazy { lineIcon("M4 4h6.8l9.2 9.2-6.8 6.8L4 10.8V4Z", "M8.2 8.2v.02", strokeWidth = 2.2f) }

    val lock by lazy {
        lineIcon("M6.6 10.6h10.8a1.6 1.6 0 0 1 1.6 1.6v7.2a1.6 1.6 0 0 1-1.6 1.6H6.6A1.6 1.6 0 0 1 5 19.4v-7.2a1.6 1.6 0 0 1 1.6-1.6Z", "M8.2 10.6V7.8a3.8 3.8 0 0 1 7.6 0v2.8")
    }

    val crown by lazy {
        lineIcon("M5 16.6 4 7.4l4.8 3.8L12 5.8l3.2 5.4L20 7.4l-1 9.2z", "M5.4 19.8h13.2", strokeWidth = 1.6f)
    }

    val Copy by lazy {
        lineIcon("M9 9h9.4a1.6 1.6 0 0 1 1.6 1.6v9.4a1.6 1.6 0 0 1-1.6 1.6H9a1.6 1.6 0 0 1-1.6-1.6v-9.4A1.6 1.6 0 0 1 9 9Z", "M15.4 5.6V5a1.6 1.6 0 0 0-1.6-1.6H5A1.6 1.6 0 0 0 3.4 5v8.8A1.6 1.6 0 0 0 5 15.4h.6")
    }

    val eye by lazy {
        lineIcon("M3.4 12c1.4-4.8 4.5-7.6 8.6-7.6s7.2 2.8 8.6 7.6c-1.4 4.8-4.5 7.6-8.6 7.6s-7.2-2.8-8.6-7.6Z", "M12 14a2 2 0 1 0 0-4 2 2 0 0 0 0 4Z")
    }

    val EyeOff by lazy {
        lineIcon("M3.4 12c1.4-4.8 4.5-7.6 8.6-7.6s7.2 2.8 8.6 7.6", "M12 14a2 2 0 1 0 0-4 2 2 0 0 0 0 4Z", "M3 3l18 18")
    }

    val Backspace by lazy {
        // The lowercase m starts a new subpath relative to the end of the first stroke at (16.8,
        // 14.1). The second stroke therefore runs from (16.8, 9.9) to (12.6, 14.1), crossing the
        // first one.
        lineIcon("M9.4 5.5h8.9a2.1 2.1 0 0 1 2.1 2.1v8.8a2.1 2.1 0 0 1-2.1 2.1H9.4L3.6 12l5.8-6.5Z", "M12.6 9.9l4.2 4.2m0-4.2l-4.2 4.2")
    }

    val Smile by lazy {
        lineIcon(
            "M12 3.8a8.2 8.2 0 1 1 0 16.4 8.2 8.2 0 0 1 0-16.4Z",
            "M9.4 10.2v.02M14.6 10.2v.02",
            "M8.8 14.2a4.2 4.2 0 0 0 6.4 0",
        )
    }

    val PlusCircle by lazy {
        lineIcon("M12 3.8a8.2 8.2 0 1 1 0 16.4 8.2 8.2 0 0 1 0-16.4Z", "M12 8.6v6.8M8.6 12h6.8")
    }

    val Moment by lazy {
        lineIcon(
            "M7.5 4.2h9",
            "M7.5 19.8h9",
            "M8.6 4.2c0 3.3 3.4 4.7 3.4 7.8s-3.4 4.5-3.4 7.8",
            "M15.4 4.2c0 3.3-3.4 4.7-3.4 7.8s3.4 4.5 3.4 7.8",
        )
    }

    val cool by lazy { lineIcon("M12 4v16M6 7l12 10M18 7L6 17", strokeWidth = 1.6f) }

    val free by lazy {
        lineIcon("M5 13l6-6a4 4 0 1 1 6 6l-7 7-4-4z", "M15.7 9.5a1.2 1.2 0 1 1-2.4 0 1.2 1.2 0 0 1 2.4 0Z", strokeWidth = 1.6f)
    }

    /**
     * The v.5 segment is half a unit long. With width 1.7 and round caps it renders about 1.7 wide
     * and 2.2 tall, making a short rounded mark below the vertical line.
     */
    val Warn by lazy { lineIcon("M12 4l9 16H3z", "M12 10v4M12 17v.5", strokeWidth = 1.7f) }

    val flag by lazy { lineIcon("M6 20.4V3.6", "M6 4.6h11.4l-2.1 4 2.1 4H6") }

    val Code by lazy { lineIcon("M9 7.5L4.5 12 9 16.5", "M15 7.5L19.5 12 15 16.5") }

    val RankDiamond by lazy { lineIcon("M12 3.9 20.1 12 12 20.1 3.9 12Z", strokeWidth = 1.7f) }

    val RankPentagon by lazy { lineIcon("M12 3.5 20.2 9.4 17.1 19.2H6.9L3.8 9.4Z", strokeWidth = 1.7f) }

    val RankHexagon by lazy { lineIcon("M7.9 4.1h8.2L20 12l-3.9 7.9H7.9L4 12Z", strokeWidth = 1.7f) }

    val RankSeal by lazy {
        lineIcon("M6.4 3.8h11.2a2.6 2.6 0 0 1 2.6 2.6v11.2a2.6 2.6 0 0 1-2.6 2.6H6.4a2.6 2.6 0 0 1-2.6-2.6V6.4a2.6 2.6 0 0 1 2.6-2.6Z", "M8.4 12.2l2.5 2.5 4.7-5", strokeWidth = 1.6f)
    }

    // Notice bell.
    val Notice by lazy {
        lineIcon(
            "M12 4.2a5.2 5.2 0 0 0-5.2 5.2v3.2l-1.5 2.8h13.4l-1.5-2.8V9.4A5.2 5.2 0 0 0 12 4.2Z",
            "M10.2 18.2a1.9 1.9 0 0 0 3.6 0",
        )
    }

    // Same bell, struck through.
    val BellOff by lazy {
        // The first two strings repeat Notice's, so a change to the bell shape has to be made in
        // both icons. This icon passes 1.6, while Notice keeps 1.7, so the shared bell draws
        // slightly thinner here.
        lineIcon(
            "M12 4.2a5.2 5.2 0 0 0-5.2 5.2v3.2l-1.5 2.8h13.4l-1.5-2.8V9.4A5.2 5.2 0 0 0 12 4.2Z",
            "M10.2 18.2a1.9 1.9 0 0 0 3.6 0",
            "M4.6 4.6l14.8 14.8",
            strokeWidth = 1.6f,
        )
    }

    val sparkle by lazy { lineIcon("M12 3.6l2.1 6.3 6.3 2.1-6.3 2.1-2.1 6.3-2.1-6.3L3.6 12l6.3-2.1Z", strokeWidth = 1.6f) }

    val flame by lazy { lineIcon("M12 3.4c2.6 3.1 4.6 5 4.6 8.2a4.6 4.6 0 0 1-9.2 0c0-1.6.6-2.7 1.5-3.9", "M12 18.6a2.2 2.2 0 0 0 2.2-2.2c0-1.4-1.2-2.2-2.2-3.6-1 1.4-2.2 2.2-2.2 3.6A2.2 2.2 0 0 0 12 18.6Z", strokeWidth = 1.6f) }

    val block by lazy { lineIcon("M12 10.4a2.4 2.4 0 1 0 0-4.8 2.4 2.4 0 0 0 0 4.8Z", "M8 15.6c0-2.2 1.8-3.4 4-3.4s4 1.2 4 3.4", "M12 3.6a8.4 8.4 0 1 1 0 16.8 8.4 8.4 0 0 1 0-16.8Z", "M6.1 6.1l11.8 11.8") }

    val Mars by lazy { lineIcon("M9.8 8.4a5.4 5.4 0 1 1 0 10.8 5.4 5.4 0 0 1 0-10.8Z", "M13.7 10L18.9 4.8", "M15.3 4.8h3.6v3.6") }

    val Venus by lazy { lineIcon("M12 3.2a5.4 5.4 0 1 1 0 10.8 5.4 5.4 0 0 1 0-10.8Z", "M12 14v7.2", "M8.7 17.8h6.6") }

    val MarkPoint by lazy {
        // The inner circle spans only 1.6 units, about the same as the 1.6 stroke, so it renders
        // as a nearly solid dot inside the ring.
        lineIcon("M12 4.5a7.5 7.5 0 1 1 0 15 7.5 7.5 0 0 1 0-15Z", "M12 11.2a0.9 0.9 0 1 1 0 1.6 0.9 0.9 0 0 1 0-1.6Z", strokeWidth = 1.6f)
    }

    // The mark seal: a ring with a dot and a short bar.
    val markSeal by lazy {
        lineIcon("M12 3.8a8.2 8.2 0 1 1 0 16.4 8.2 8.2 0 0 1 0-16.4Z", "M9.1 11.15a0.85 0.85 0 1 1 0 1.7 0.85 0.85 0 0 1 0-1.7Z", "M12.5 12H15.4")
    }

    val post by lazy {
        lineIcon("M7.5 4h9a3 3 0 0 1 3 3v10a3 3 0 0 1-3 3h-9a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3Z", "M8.5 9h7M8.5 12.5h7M8.5 16h4", strokeWidth = 1.6f)
    }

    // Reload / refresh: circular arrow with arrowhead.
    val refresh by lazy { lineIcon("M20 12a8 8 0 1 1-2.4-5.7", "M20 4v4h-4") }

    val activity by lazy {
        // All five strings use only absolute commands, so each stands alone. The last two mirror
        // each other about x = 12, the line the third string draws from y 7.4 to 20.6.
        lineIcon(
            "M3.8 7.4h16.4v3.4H3.8Z",
            "M5.4 10.8h13.2v8.2a1.6 1.6 0 0 1-1.6 1.6H7a1.6 1.6 0 0 1-1.6-1.6Z",
            "M12 7.4V20.6",
            "M12 7.4C10.7 4.7 7.3 5.0 7.3 7.0C7.3 8.0 9.1 8.0 12.0 7.4Z",
            "M12 7.4C13.3 4.7 16.7 5.0 16.7 7.0C16.7 8.0 14.9 8.0 12.0 7.4Z",
            strokeWidth = 1.6f,
        )
    }

    val phone by lazy {
        lineIcon(
            "M9 3.5h6a1.8 1.8 0 0 1 1.8 1.8v13.4a1.8 1.8 0 0 1-1.8 1.8H9a1.8 1.8 0 0 1-1.8-1.8V5.3A1.8 1.8 0 0 1 9 3.5Z",
            "M10.7 5.6h2.6",
            "M11.4 18.6h1.2",
            strokeWidth = 1.6f,
        )
    }

    val tablet by lazy {
        lineIcon(
            "M6 3.5h12a1.8 1.8 0 0 1 1.8 1.8v13.4a1.8 1.8 0 0 1-1.8 1.8H6a1.8 1.8 0 0 1-1.8-1.8V5.3A1.8 1.8 0 0 1 6 3.5Z",
            "M11.4 18.6h1.2",
            strokeWidth = 1.6f,
        )
    }

    // A portrait card: rounded outer frame, a picture window and a caption line.
    val frame by lazy {
        lineIcon(
            "M7 3.6h10a2 2 0 0 1 2 2v12.8a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V5.6a2 2 0 0 1 2-2Z",
            "M8.4 7h7.2v6.4H8.4Z",
            "M8.4 16.8h4.6",
            strokeWidth = 1.6f,
        )
    }

    /**
     * Like phone, tablet and frame, this passes 1.6. The stand strokes are separate paths, so
     * where they meet the screen outline their round caps overlap rather than form a join.
     */
    val desktop by lazy {
        lineIcon(
            "M4.5 5h15a1.5 1.5 0 0 1 1.5 1.5v9A1.5 1.5 0 0 1 19.5 17h-15A1.5 1.5 0 0 1 3 15.5v-9A1.5 1.5 0 0 1 4.5 5Z",
            "M9 20h6",
            "M12 17v3",
            strokeWidth = 1.6f,
        )
    }

    /**
     * A new Builder is made on every call, since an ImageVector.Builder can build only once. Each
     * string is parsed with addPathNodes and added in argument order, so later strings draw over
     * earlier ones. All paths get the same solid black stroke, width and round caps and joins, and
     * no fill. With no strings, the result is an empty 24 by 24 vector.
     */
    private fun lineIcon(vararg paths: String, strokeWidth: Float = 1.7f): ImageVector {
        val b = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        for (p in paths) {
            b.addPath(
                pathData = addPathNodes(p),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    // Heart outline, shared by the stroked and filled heart icons.
    private const val HEART_PATH = "M12 19.4S4.9 15 4.9 9.7a3.8 3.8 0 0 1 7.1-2.1 3.8 3.8 0 0 1 7.1 2.1c0 5.3-7.1 9.7-7.1 9.7Z"
}
