/*
 * Casts the inscription activity onto the rear display and reports a CastResult. cast first tries
 * a plain launch with a launch display id, then, only when a Shizuku or root channel exists,
 * force-stops a package, relaunches and moves the task with shell commands, with a move to display
 * 0 and back as a last step. Success is judged only by the shared volatile landed value, which
 * waitLanded polls; this object only resets it to -1, so another writer must set it. abort,
 * activeTask and landed are reset at the start of each cast.
 */
package plan.jiyiho.cn.daymark.rear

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Display
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 碑文 Activity 的背屏投屏。
 *
 * 架构：本文件只拼「指令语义」，执行一律经 ShellRouter，本身不碰 su/Shizuku。
 *  - 前台直给（ActivityOptions.launchDisplayId）：**不需要 root / Shizuku**。
 *  - 直给失败后：**需借道**（Shizuku 或 root），force-stop 后启动，再 move-stack 到背屏，必要时移屏跳变。
 *  - 无通道则返回 NeedChannel。
 *
 * 全程以 task 真实落屏（landed）为准。
 */
object RearCast {

    private const val TAG = "DaymarkRear"

    /**
     * Reset to false when a cast starts and set to true on every failure path after the rear
     * display is found.
     */
    @Volatile
    var abort = false

    /** 实际落屏 displayId；-1=尚未落屏，-2=未能落背屏。 */
    @Volatile
    var landed = -1

    /** 背屏投屏进行中标记 */
    @Volatile
    var onAir = false

    /** 碑文 Activity 的 task id，-1=无 */
    @Volatile
    var activeTask = -1

    fun info(context: Context): RearDisplay.RearInfo? = RearDisplay.info(context)

    /** 是否有可用的后台投屏通道（Shizuku 已授权 或 root 可探测）。*/
    fun hasChannel(context: Context): Boolean = ShizukuShell.ready() || RootShell.probe()

    suspend fun cast(context: Context, eventId: String): CastResult = withContext(Dispatchers.IO) {
        // Without rear display info nothing is reset and NoRear returns at once.
        val info = RearDisplay.info(context) ?: return@withContext CastResult.NoRear
        val rearDisplayId = info.displayId
        landed = -1
        abort = false
        activeTask = -1
        val t0 = SystemClock.elapsedRealtime()
        val channel = hasChannel(context)

        // 0) 权限守卫：有 Binder 无权限则申请（不阻塞，下一发起用）
        if (!channel && ShizukuShell.binderAlive() && !ShizukuShell.granted()) {
            ShizukuShell.request()
        }

        // 1) 唤醒背屏：仅在有 root/Shizuku 时发 shell
        if (channel) {
            ShellRouter.exec("input -d $rearDisplayId keyevent 224")
            ShellRouter.exec("cmd power wakeup --display-id $rearDisplayId")
            pause(600)
        }

        // 2) 前台直给：ActivityOptions.launchDisplayId 直接启动到背屏（不需 root / Shizuku）。
        val launched = directLaunch(context, eventId, rearDisplayId)
        // 30 tries at about 100 ms each gives roughly 3 s for the direct launch to land.
        if (launched && waitLanded(30)) {            // 3s 内转正即成
            activeTask = taskIdOf(context); RearGuard.start(context)   // 已上背屏，交 RearGuard 守护
            Log.d(TAG, "cast success direct +${ms(t0)}"); return@withContext CastResult.Success
        }

        // 3) 直给失败且没有可用通道：无法可靠落背屏，如实返回。
        if (!channel) {
            abort = true; Log.d(TAG, "cast need-channel +${ms(t0)}")
            return@withContext CastResult.NeedChannel
        }

        // 4) 借道（root/Shizuku）：先 force-stop 副屏中心，再启动碑文 Activity
        ShellRouter.exec("am force-stop com.xiaomi.subscreencenter")
        // Unlike directLaunch, this start passes no launch display, so the move-stack steps below
        // place the task.
        val fired = runCatching {
            context.startActivity(buildIntent(context, eventId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        if (!fired) { abort = true; return@withContext CastResult.Failed }
        val taskId = waitTaskId(context)
        // waitTaskId gives up after about 2.5 s; a task id of 0 or less ends the cast as Failed.
        if (taskId <= 0) { abort = true; Log.d(TAG, "cast no-task +${ms(t0)}"); return@withContext CastResult.Failed }
        activeTask = taskId

        // 5.1 move-stack 最多 3 次，成功即不跳变
        var success = false
        // Worst case is 3 waits of about 2.5 s plus two 300 ms pauses, about 8.1 s, before the
        // bounce step.
        for (i in 0 until 3) {
            if (i > 0) pause(300)
            ShellRouter.exec("am display move-stack $taskId $rearDisplayId")
            if (waitLanded(25)) { success = true; break }   // ~2.5s
            // A -2 stops retrying and also skips the bounce below, because that step requires
            // landed != -2.
            if (landed == -2) break                          // 未能落背屏，停
        }

        // 5.2 仍未成功且未标记 -2 -> 先移回主屏再移到背屏（跳变兜底）
        if (!success && landed != -2) {
            // Both moves go in one shell string: first to display 0, then back to rearDisplayId.
            ShellRouter.exec("am display move-stack $taskId 0; am display move-stack $taskId $rearDisplayId")
            success = waitLanded(25)
        }

        if (success) { RearGuard.start(context); Log.d(TAG, "cast success bounce +${ms(t0)}"); CastResult.Success }
        else { abort = true; Log.d(TAG, "cast failed landed=$landed +${ms(t0)}"); CastResult.Failed }
    }

    fun ms(t0: Long) = SystemClock.elapsedRealtime() - t0

    fun buildIntent(context: Context, eventId: String) =
        Intent(context, RearCastActivity::class.java).putExtra("event_id", eventId)

    /** 前台直给背屏（API29+）：ActivityOptions.launchDisplayId，无需 root/Shizuku。*/
    fun directLaunch(context: Context, eventId: String, displayId: Int): Boolean {
        // Returns false before API 29 or when the rear id is the default display, which sends cast
        // to the channel path.
        if (Build.VERSION.SDK_INT < 29 || displayId == Display.DEFAULT_DISPLAY) return false
        return runCatching {
            val opts = ActivityOptions.makeBasic().apply { setLaunchDisplayId(displayId) }
            context.startActivity(buildIntent(context, eventId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts.toBundle())
        }.isSuccess
    }

    /** 我方 RearCastActivity 的 task id（dumpsys 解析，am display move-stack 用），-1=未找到。*/
    fun taskIdOf(context: Context): Int =
        ShellRouter.exec("dumpsys activity activities | grep -m1 'ActivityRecord.*${context.packageName}/.rear.RearCastActivity'").let { r ->
            if (r.code != 0) return@let -1
            // Takes the digits after " t" in the first matching dumpsys line, so " t42" gives 42;
            // a value of 0 or less, or no match, gives -1.
            Regex(" t(\\d+)").find(r.out)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 } ?: -1
        }

    private fun waitTaskId(context: Context, timeoutMs: Long = 2500): Int {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Each loop runs a dumpsys and then sleeps 60 ms, blocking the calling thread until the
        // wall-clock deadline.
        while (System.currentTimeMillis() < deadline) { taskIdOf(context).let { if (it > 0) return it }; pause(60) }
        return -1
    }

    /** 轮询 task 真实落屏（~tries*100ms）：>=0 命中背屏 id；-2/超时=未稳住。*/
    suspend fun waitLanded(tries: Int): Boolean {
        // landed is checked before each delay, so a -2 or a display id already set returns without
        // waiting.
        repeat(tries) {
            if (landed == -2) return false
            if (landed >= 0) return true
            delay(100)
        }
        return landed >= 0
    }

    /**
     * runCatching swallows an interrupt during the sleep, so the caller just continues.
     */
    private fun pause(ms: Long) = runCatching { TimeUnit.MILLISECONDS.sleep(ms) }
}
