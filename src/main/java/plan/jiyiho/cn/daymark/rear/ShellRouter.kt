/*
 * Picks a privileged channel on each call, preferring Shizuku when its binder is alive and
 * granted, then root via the cached probe, and wraps root results in ShizukuShell.ExecResult so
 * callers see one result type.
 */
package plan.jiyiho.cn.daymark.rear

/**
 * 运行时授权路由。
 * 在 Shizuku / root 之间按当前可用性落地；两条都没有则视为“不可用”降级。
 */
object ShellRouter {

    enum class Channel { SHIZUKU, ROOT, NONE }

    /** 当前可用的授权通道（优先 Shizuku，其次 root）。 */
    fun active(): Channel = when {
        ShizukuShell.ready() -> Channel.SHIZUKU
        RootShell.probe() -> Channel.ROOT
        else -> Channel.NONE
    }

    fun ready(): Boolean = active() != Channel.NONE

    /** 在当前可用通道下以 shell 命令文本落地执行；不可用返回 code=-1。 */
    fun exec(cmd: String): ShizukuShell.ExecResult = when (active()) {
        Channel.SHIZUKU -> ShizukuShell.exec(cmd)
        Channel.ROOT -> {
            val r = RootShell.exec(cmd)
            ShizukuShell.ExecResult(r.code, r.out)
        }
        Channel.NONE -> ShizukuShell.ExecResult(-1, "no-privileged-channel")
    }
}
