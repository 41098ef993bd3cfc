/*
 * Runs commands as root by starting a fresh `su` process for each call, writing the command, an
 * echo of `$?` behind a marker prefix, and `exit` to its stdin, while a daemon thread collects the
 * merged stdout and stderr. exec drops the marker lines from the returned text and parses the last
 * one as the exit code. probe calls exec with `id -u` and caches the answer in volatile fields for
 * 15 seconds unless forced.
 */
package plan.jiyiho.cn.daymark.rear

import java.util.concurrent.TimeUnit

/**
 * 经 `su` 为每条命令起一个 root shell 子进程，用哨兵行捕获命令的
 * `$?` 退出码，stdout 由后台线程持续读取避免管道满死锁。
 */
object RootShell {
    private const val DEFAULT_TIMEOUT_MS = 12000L
    private const val PROBE_TTL_MS = 15000L
    private const val MARKER = "__DMK_EXIT__="

    @Volatile
    private var available = false

    @Volatile
    private var probedAt = 0L

    data class Result(val code: Int, val out: String)

    /** 是否持有可用的 root（id -u == 0）。结果按 TTL 缓存。 */
    fun probe(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        /**
         * Within the TTL the cached value is returned, e.g. probedAt 1000 and now 15999 gives
         * 14999 < 15000 and reuses it, while now 16000 probes again.
         */
        if (!force && now - probedAt < PROBE_TTL_MS) return available
        /**
         * Stamped before the probe runs, so callers arriving meanwhile get the previous answer
         * instead of starting another su.
         */
        probedAt = now
        available = runCatching {
            val r = exec("id -u", 4000L)
            r.code == 0 && r.out.trim() == "0"
        }.getOrDefault(false)
        return available
    }

    /** 经 su 以 root 身份跑一条命令。 */
    fun exec(cmd: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS): Result {
        val process = try {
            ProcessBuilder("su").redirectErrorStream(true).start()
        } catch (t: Throwable) {
            return Result(-1, "su-unavailable: ${t.javaClass.simpleName}")
        }
        val buf = StringBuilder()
        val reader = Thread({
            try {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line -> synchronized(buf) { buf.append(line).append('\n') } }
                }
            } catch (_: Throwable) { /* 读取出错时忽略 */ }
        }, "daymark-root-out")
        reader.isDaemon = true
        reader.start()
        return try {
            process.outputStream.bufferedWriter().use { w ->
                w.write(cmd)
                w.newLine()
                // `$?` is not a Kotlin template, so the shell receives it literally and expands it
                // to the status of the command just run.
                w.write("echo $MARKER$?")
                w.newLine()
                w.write("exit")
                w.newLine()
                w.flush()
            }
            // On timeout the process is killed and the code is -1, whatever output was read.
            if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                reader.join(1000)
                val all = synchronized(buf) { buf.toString() }
                val text = all.lines().filterNot { it.startsWith(MARKER) }
                    .joinToString("\n").trim()
                // If no marker line arrived, e.g. su refused, the code falls back to the process
                // exit value.
                val codeLine = all.lines().lastOrNull { it.startsWith(MARKER) }
                val code = codeLine?.removePrefix(MARKER)?.trim()?.toIntOrNull()
                    ?: process.exitValue()
                Result(code, text)
            } else {
                process.destroyForcibly()
                reader.join(500)
                Result(-1, "root-shell-timeout")
            }
        } catch (t: Throwable) {
            Result(-1, "${t.javaClass.simpleName}: ${t.message}")
        } finally {
            runCatching { process.destroy() }
        }
    }
}
