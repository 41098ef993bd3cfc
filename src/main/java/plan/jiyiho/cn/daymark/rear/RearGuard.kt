package plan.jiyiho.cn.daymark.rear

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display

/**
 * 落屏后的守护：播出期间背屏每次由灭转亮（系统背屏应用会趁机盖上来），
 * 就把碑文任务弹回背屏顶端。弹回经 ShellRouter，无通道时命令不落地。
 */
object RearGuard {

    private const val TAG = "DaymarkRear"

    private var listener: DisplayManager.DisplayListener? = null
    private var manager: DisplayManager? = null

    @Synchronized
    fun start(context: Context) {
        stop(context)
        val app = context.applicationContext
        val rear = RearDisplay.info(app)?.displayId ?: return
        val dm = app.getSystemService(DisplayManager::class.java) ?: return
        var lastState = dm.getDisplay(rear)?.state ?: Display.STATE_UNKNOWN
        val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) { if (displayId == rear) stop(app) }
            override fun onDisplayChanged(displayId: Int) {
                if (displayId != rear) return
                val state = dm.getDisplay(rear)?.state ?: return
                val woke = lastState == Display.STATE_OFF && state == Display.STATE_ON
                lastState = state
                val task = RearCast.activeTask
                // Only a panel that just woke up while still on air gets the task pushed back.
                if (!woke || !RearCast.onAir || task <= 0) return
                Thread({
                    val r = bounce(task, rear)
                    Log.d(TAG, "guard bounce task=$task code=${r.code}")
                }, "daymark-rear-guard").apply { isDaemon = true }.start()
            }
        }
        dm.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        listener = displayListener
        manager = dm
    }

    @Synchronized
    fun stop(context: Context) {
        listener?.let { manager?.unregisterDisplayListener(it) }
        listener = null
        manager = null
    }

    /** 先移回主屏再移到背屏，任务随之回到背屏最上层。 */
    fun bounce(task: Int, rear: Int): ShizukuShell.ExecResult =
        ShellRouter.exec("am display move-stack $task 0; am display move-stack $task $rear")
}
