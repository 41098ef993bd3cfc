/*
 * Shows one event, named by the EXTRA_EVENT_ID extra, in a window that must sit on the display
 * reported by RearDisplay.info. syncDisplay either lands at once or polls every 50 ms through
 * waitForMove until a deadline passes. land then makes the window touchable, hides the system
 * bars, loads the event and its cover on a background thread, and writes RearCast.landed and
 * RearCast.onAir. After a landing, watchdog checks whether the window was moved off the rear
 * display or covered, and recover uses bounceAsync to push the task back, up to MAX_RECOVER rounds
 * before the activity finishes.
 */
package plan.jiyiho.cn.daymark.rear

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import plan.jiyiho.cn.daymark.data.DaymarkStore
import plan.jiyiho.cn.daymark.data.EventDao
import plan.jiyiho.cn.daymark.data.MediaDao
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.DaymarkEvent

class RearCastActivity : ComponentActivity() {

    /**
     * Built on the loader thread in land; coverFile is null when the event has no cover, and
     * leftInsetFrac is the rear display's left area as a fraction of its width.
     */
    class CastPayload(
        val event: DaymarkEvent,
        val coverFile: File?,
        val leftInsetFrac: Float
    )

    /**
     * Compose state read inside setContent, so assigning it recomposes RearCastContent; it is null
     * before the first landing and again whenever the content is withdrawn.
     */
    private var payload by mutableStateOf<CastPayload?>(null)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Wall-clock millis after which waitForMove stops waiting; 0 means unset, so syncDisplay
     * starts a fresh FIRST_WAIT_MS window.
     */
    private var deadlineAt = 0L
    /**
     * True once touch has been restored and the bars hidden for the current landing; cleared
     * whenever the content is pulled.
     */
    private var painted = false
    /** 这个任务是否真的跑到过副屏。 */
    private var everLanded = false
    private var resumed = false
    /**
     * Consecutive watchdog ticks with the rear panel lit but the activity not resumed.
     */
    private var pauseRounds = 0
    /**
     * Bounce attempts since the last landing; both recover and the waitForMove timeout increment
     * it.
     */
    private var recoverRounds = 0

    /**
     * Trace with everLanded: recover sets rounds to 1 and a 6 s deadline, and each timeout raises
     * it to 2, 3 and 4 with another bounce. At 5 it exceeds MAX_RECOVER and the task finishes,
     * roughly 24 s after the first recovery.
     */
    private val waitForMove = object : Runnable {
        override fun run() {
            // 外部要求中止：待命窗口直接结束。
            if (RearCast.abort) {
                Log.d(TAG, "exit abort")
                finishAndRemoveTask()
                return
            }
            if (onRearNow()) {
                land()
                return
            }
            if (System.currentTimeMillis() > deadlineAt) {
                // 到过副屏才再试着抢回；从没到过就放弃。
                recoverRounds++
                if (everLanded && recoverRounds <= MAX_RECOVER) {
                    // 再把任务弹一轮回副屏，窗口留着别关。
                    bounceAsync("retry#$recoverRounds")
                    deadlineAt = System.currentTimeMillis() + RECOVER_WAIT_MS
                    main.postDelayed(this, 50)
                    return
                }
                Log.d(TAG, "giveup here=${windowDisplayId()} everLanded=$everLanded")
                // 没登上副屏就结束：标记这次不算播出。
                if (!everLanded) RearCast.landed = -2
                finishAndRemoveTask()
                return
            }
            main.postDelayed(this, 50)
        }
    }

    /**
     * 落地后周期核对：窗口是否还在副屏上，没在前台时副屏是否亮着。
     */
    private val watchdog = object : Runnable {
        // Runs only after a landing and only from its own reposts or land; each tick picks exactly
        // one of: recover as ejected, reset counters while resumed, slow poll while the panel is
        // off, or count a pause round.
        override fun run() {
            if (isFinishing || !everLanded) return
            if (RearCast.abort) { finishAndRemoveTask(); return }
            val rear = rearDisplayId()
            val here = windowDisplayId()
            // A -1 reading means the id is unknown, so an unreadable id never counts as an
            // ejection.
            if (here != rear && here >= 0 && rear >= 0) {
                // 被踢离副屏——试着抢回来。
                recover("ejected")
                return
            }
            if (resumed) {
                pauseRounds = 0; recoverRounds = 0; main.postDelayed(this, 900); return
            }
            if (!rearPanelOn(rear)) {
                // 副屏灭着：放慢轮询。
                pauseRounds = 0
                main.postDelayed(this, SLOW_MS); return
            }
            pauseRounds++
            // 副屏亮着却不在前台：连着两轮（防单次读数抖动）就当被盖住。
            if (pauseRounds >= 2) { recover("covered"); return }
            main.postDelayed(this, WATCHDOG_MS)
        }
    }

    /**
     * Gives -1 below API 30 or on any exception; in that case onRearNow stays false and the wait
     * loop ends at its deadline.
     */
    private fun windowDisplayId(): Int =
        if (Build.VERSION.SDK_INT >= 30) runCatching { display?.displayId ?: -1 }.getOrDefault(-1)
        else -1

    private fun rearDisplayId(): Int = runCatching { RearDisplay.info(this)?.displayId ?: -1 }.getOrDefault(-1)

    /**
     * The here <= 0 check also stops a false match when both ids are -1, and it excludes display
     * 0.
     */
    private fun onRearNow(): Boolean {
        val here = windowDisplayId()
        if (here <= 0 || here == 0) return false
        return here == rearDisplayId()
    }

    /**
     * 这颗副屏现在是不是亮着。
     *
     * 只有读到 OFF 才算灭；读不到显示器或读取出错一律当亮着。
     */
    private fun rearPanelOn(rear: Int): Boolean = runCatching {
        // An unknown rear id of -1 makes getDisplay return null, which counts as lit.
        val dm = getSystemService(android.hardware.display.DisplayManager::class.java)
        val d = dm?.getDisplay(rear)
        d == null || d.state != Display.STATE_OFF
    }.getOrDefault(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(EXTRA_EVENT_ID)
        // A missing id ends with finish(), not finishAndRemoveTask().
        if (id.isNullOrEmpty()) { finish(); return }

        // 落地之前窗口不接收触摸。
        runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }

        setContent {
            val data = payload
            RearCastContent(data, { finishAndRemoveTask() })
        }

        syncDisplay()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val id = intent.getStringExtra(EXTRA_EVENT_ID)
        Log.d(TAG, "onNewIntent id=${id?.take(8)} here=${windowDisplayId()}")
        if (id.isNullOrEmpty()) {
            // 空 extra = 停止播出。
            Log.d(TAG, "exit stop-intent")
            finishAndRemoveTask(); return
        }
        // 换了条时刻：重新计首次等待期限。
        deadlineAt = 0
        syncDisplay()
    }

    override fun onResume() { super.onResume(); resumed = true; pauseRounds = 0 }
    override fun onPause() { super.onPause(); resumed = false }

    /**
     * 已落地且没在抢回中就不理会；否则重新核对窗口所在的显示器。
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // recovering() is true while the content is cleared and waitForMove is queued; in that
        // state a configuration change rechecks the display at once instead of at the next 50 ms
        // poll.
        if (everLanded && !recovering()) return
        syncDisplay()
    }

    override fun onDestroy() {
        // Both runnables are removed so no tick runs against a destroyed activity.
        main.removeCallbacks(waitForMove); main.removeCallbacks(watchdog)
        RearCast.onAir = false
        RearGuard.stop(this)
        super.onDestroy()
    }

    /**
     * True only between withdrawing the content and the next landing, while the wait loop is still
     * scheduled.
     */
    private fun recovering() = payload == null && main.hasCallbacks(waitForMove)

    private fun syncDisplay() {
        main.removeCallbacks(waitForMove)
        if (onRearNow()) { land(); return }

        // 不在副屏上：撤下已画的内容，在期限内等窗口移到副屏。
        if (painted) {
            payload = null
            painted = false
            runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
        }
        // The watchdog only makes sense after a landing, so it stops while waiting.
        main.removeCallbacks(watchdog)
        // An already-set deadline is kept, so repeated calls during one wait do not extend it.
        if (deadlineAt == 0L) deadlineAt = System.currentTimeMillis() + FIRST_WAIT_MS
        main.postDelayed(waitForMove, 50)
    }

    /**
     * 被盖 / 被踢后抢回副屏，超过次数上限就结束。
     */
    private fun recover(reason: String) {
        if (isFinishing) return
        recoverRounds++
        if (recoverRounds > MAX_RECOVER) {
            Log.d(TAG, "recover giveup $reason rounds=$recoverRounds")
            finishAndRemoveTask(); return
        }
        Log.d(TAG, "recover #$recoverRounds $reason here=${windowDisplayId()} resumed=$resumed")
        // Withdraws the content and blocks touch, the same as leaving the rear display in
        // syncDisplay.
        payload = null
        painted = false
        pauseRounds = 0
        runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
        main.removeCallbacks(watchdog)
        main.removeCallbacks(waitForMove)
        bounceAsync(reason)
        deadlineAt = System.currentTimeMillis() + RECOVER_WAIT_MS
        main.postDelayed(waitForMove, 50)
    }

    /**
     * 在后台线程把本任务弹回副屏。
     */
    private fun bounceAsync(reason: String) {
        // RearGuard.bounce runs off the main thread, and its result is only logged; success is
        // seen only when waitForMove finds the window on the rear display.
        val ctx = this
        Thread({
            val rear = rearDisplayId()
            // 没记下任务号就现查一次并存起来。
            val task = RearCast.activeTask.takeIf { it > 0 } ?: RearCast.taskIdOf(ctx).also { RearCast.activeTask = it }
            // With no rear display or no task id, the bounce is skipped and the wait loop simply
            // runs out its deadline.
            if (rear > 0 && task > 0) {
                val result = RearGuard.bounce(task, rear)
                Log.d(TAG, "bounce $reason task=$task code=${result.code} out=${result.out.take(60)}")
            } else Log.d(TAG, "bounce skipped $reason rear=$rear task=$task")
        }, "daymark-rear-bounce").apply { isDaemon = true }.start()
    }

    /**
     * Can run repeatedly; each call resets the counters, re-arms the watchdog and sets everLanded,
     * so any later timeout is treated as a recovery.
     */
    private fun land() {
        val lastId = intent.getStringExtra(EXTRA_EVENT_ID)
        Log.d(TAG, "land id=${lastId?.take(8)} payload=${payload?.event?.id?.take(8)} here=${windowDisplayId()}")
        if (lastId.isNullOrEmpty()) { finishAndRemoveTask(); return }
        main.removeCallbacks(waitForMove)
        main.removeCallbacks(watchdog)

        if (!painted) {
            painted = true
            // 到了副屏才恢复触摸并隐藏系统栏。
            runCatching { window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
            hideSystemBars()
        }

        recoverRounds = 0
        pauseRounds = 0
        everLanded = true
        main.postDelayed(watchdog, WATCHDOG_MS)

        // Only a window with an id above 0 is published, matching the rule in onRearNow.
        if (payload?.event?.id == lastId) {
            // 内容已是这条时刻：只更新播出状态。
            val here = windowDisplayId()
            if (here > 0 && here != 0) {
                RearCast.landed = here
                RearCast.onAir = true
            }
            return
        }
        val id = lastId
        Thread {
            val loaded = runCatching {
                // A missing event throws here, so runCatching yields null and the failure branch
                // below runs.
                val event = DaymarkStore.read(this) { EventDao(it).get(id) }
                    ?: error("时刻不存在或已删除")
                val coverId = event.coverMediaId
                val cover = if (coverId.isNullOrEmpty()) null
                else DaymarkStore.read(this) { MediaDao(it).get(coverId) }
                val coverFile = cover?.let { MediaFiles.absolute(this, it.relativePath) }
                val rearInfo = runCatching { RearDisplay.info(this) }.getOrNull()
                // 左侧留白占副屏宽度的比例；读不到副屏信息时用默认比例。
                val frac = if (rearInfo != null && rearInfo.widthPx > 0) rearInfo.areaLeft.toFloat() / rearInfo.widthPx else 0.32743362f
                CastPayload(event, coverFile, frac)
            }.getOrNull()
            runOnUiThread {
                // The activity may have finished, or the intent may name another event, while
                // loading, and then the result is dropped.
                if (isFinishing || intent.getStringExtra(EXTRA_EVENT_ID) != id) return@runOnUiThread
                if (loaded == null) {
                    Log.d(TAG, "load failed id=$id")
                    // A failed load is reported the same way as never reaching the rear display.
                    RearCast.landed = -2
                    finishAndRemoveTask(); return@runOnUiThread
                }
                // 加载期间窗口可能已离开副屏。
                if (!onRearNow()) {
                    Log.d(TAG, "off-rear during load id=$id here=${windowDisplayId()}")
                    // syncDisplay withdraws the content, if any was shown, and waits again;
                    // deadlineAt is only reset when it is 0.
                    syncDisplay(); return@runOnUiThread
                }
                payload = loaded
                // Recorded only after the onRearNow check above, so this is the rear display's id.
                RearCast.landed = windowDisplayId()
                RearCast.onAir = true
                Log.d(TAG, "painted id=${loaded.event.id} here=${windowDisplayId()}")
            }
        }.apply { isDaemon = true }.start()
    }

    private fun hideSystemBars() {
        // API 30 and above use the insets controller, where a swipe shows the bars only briefly;
        // older versions use the immersive-sticky visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            runCatching {
                window.insetsController?.run {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    /**
     * All durations are in milliseconds; MAX_RECOVER limits bounce attempts per landing.
     */
    companion object {
        const val EXTRA_EVENT_ID = "event_id"
        private const val TAG = "DaymarkRear"
        private const val FIRST_WAIT_MS = 15_000L
        private const val RECOVER_WAIT_MS = 6_000L
        private const val MAX_RECOVER = 4
        private const val WATCHDOG_MS = 900L
        private const val SLOW_MS = 2500L
    }
}
