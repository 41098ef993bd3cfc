package plan.jiyiho.cn.daymark.rear

import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 经 Shizuku binder 探测授权、请求授权并以 shell 身份执行命令。
 */
object ShizukuShell {
    private var listening = false

    /** 本轮 binder 连接内是否已发起过授权请求。 */
    private val requested = AtomicBoolean(false)

    /** Shizuku binder 是否在线。 */
    fun binderAlive(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    /** 是否已获 Shizuku 授权。 */
    fun granted(): Boolean = runCatching {
        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * Ready needs both a live binder and a grant; either check failing counts as false.
     */
    fun ready(): Boolean = binderAlive() && granted()

    /** 注册 binder 上线/断开及授权结果监听，只注册一次。 */
    fun listen(onChange: () -> Unit) {
        if (listening) return
        listening = true
        runCatching {
            // The sticky listener also fires at once if the binder is already there. Each new
            // binder clears the request flag so it can ask again.
            Shizuku.addBinderReceivedListenerSticky {
                requested.set(false)
                onChange()
            }
        }
        runCatching { Shizuku.addBinderDeadListener { onChange() } }
        runCatching { Shizuku.addRequestPermissionResultListener { _, _ -> onChange() } }
    }

    /** 请求 Shizuku 授权；binder 不在线返回 false，已请求过直接返回 true。 */
    fun request(): Boolean {
        if (!binderAlive()) return false
        // Only the first caller per binder sends a request. True here means a request is pending,
        // not that it was granted; the outcome arrives through the result listener.
        if (requested.getAndSet(true)) return true
        return runCatching {
            Shizuku.requestPermission(0)
            true
        }.getOrDefault(false)
    }

    private fun service(): IShizukuService? {
        // Null when no binder has been received yet.
        val binder = Shizuku.getBinder() ?: return null
        return IShizukuService.Stub.asInterface(ShizukuBinderWrapper(binder))
    }

    data class ExecResult(val code: Int, val out: String)

    /** 经 Shizuku 远程进程执行 `sh -c cmd`；stdout 为空时返回 stderr。 */
    fun exec(cmd: String): ExecResult {
        val svc = service() ?: return ExecResult(-1, "binder null")
        return try {
            val process = svc.newProcess(arrayOf("sh", "-c", cmd), null, null)
            // Stderr is drained on its own thread while stdout is read to its end, so neither pipe
            // can fill and stall the child; then the exit code is awaited.
            val errRead = FutureTask {
                String(
                    ParcelFileDescriptor.AutoCloseInputStream(process.errorStream).readBytes(),
                    Charsets.UTF_8
                ).trim()
            }
            Thread(errRead).start()
            val out = String(
                ParcelFileDescriptor.AutoCloseInputStream(process.inputStream).readBytes(),
                Charsets.UTF_8
            ).trim()
            val err = errRead.get()
            val code = process.waitFor()
            // Stderr is returned only when trimmed stdout is empty. The code is always the remote
            // process's exit status.
            ExecResult(code, if (out.isNotEmpty()) out else err)
        } catch (t: Throwable) {
            ExecResult(-1, "${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
