/*
 * Runs the in-app update flow: it checks for a newer release, downloads its package and hands that
 * package to the system installer, keeping all status in Compose state that the UI only reads. A
 * check starts from checkOnLaunch or openFromAbout. It runs in a coroutine and moves phase to
 * Latest, Available, Downloaded or a failure state, and it fills release and apk. download and
 * install then work from those two fields. downloadSeq makes sure callbacks from a cancelled or
 * replaced download session can never overwrite the state of a newer one.
 */
package plan.jiyiho.cn.daymark.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.update.UpdateRelease
import plan.jiyiho.cn.daymark.data.update.UpdateRepository
import plan.jiyiho.cn.daymark.data.update.isNewerThan

/**
 * 应用内更新的状态与操作：检查、下载、安装。相态和进度放在 Compose 状态里，UI 只负责渲染。
 */
class UpdateController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Every public action first branches on this value, so it decides which actions do anything at
     * all.
     */
    var phase by mutableStateOf(UpdatePhase.Idle)
        private set
    var release by mutableStateOf<UpdateRelease?>(null)
        private set
    /**
     * Holds a value from 0 to 1, and stays at 0 while the total size is unknown.
     */
    var progress by mutableFloatStateOf(0f)
        private set
    var received by mutableLongStateOf(0L)
        private set
    var sheetOpen by mutableStateOf(false)
        private set
    /** 启动时的自动检查发现新版本时置真。 */
    var forcedOpen by mutableStateOf(false)
        private set

    /** 用于展示的当前版本名。 */
    val installedName: String = UpdateRepository.installedVersionName(context)

    /**
     * Non-null only after a staged or verified package has been found, and cleared on cancel,
     * failure, or when no newer release exists.
     */
    private var apk: File? = null
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Bumped by download and by cancelDownload; each download coroutine keeps its own copy and
     * compares it before it writes any state.
     */
    private var downloadSeq = 0
    private var autoChecked = false

    /** 每个实例只静默检查一次。 */
    fun checkOnLaunch() {
        if (autoChecked) return
        autoChecked = true
        check(manual = false)
    }

    /**
     * A new check runs only from Idle or from the two final check results, so reopening the sheet
     * during a download or while an update is pending just shows that state again.
     */
    fun openFromAbout() {
        sheetOpen = true
        when (phase) {
            UpdatePhase.Idle,
            UpdatePhase.Latest,
            UpdatePhase.CheckFailed -> check(manual = true)

            UpdatePhase.Checking,
            UpdatePhase.Available,
            UpdatePhase.Downloading,
            UpdatePhase.Downloaded,
            UpdatePhase.Failed -> Unit
        }
    }

    fun closeSheet() {
        when (phase) {
            UpdatePhase.Downloading -> return // 下载中不关闭，需先取消下载
            // "已是最新"/"检查失败"是终态；清回 Idle，下次打开会重新检查。
            UpdatePhase.Latest,
            UpdatePhase.CheckFailed -> phase = UpdatePhase.Idle

            // 取消还在跑的检查，免得它稍后改写相态。
            UpdatePhase.Checking -> {
                checkJob?.cancel()
                phase = UpdatePhase.Idle
            }
            UpdatePhase.Downloaded,
            UpdatePhase.Available,
            UpdatePhase.Failed,
            UpdatePhase.Idle -> Unit
        }
        // Every phase except Downloading reaches this line and closes the sheet.
        sheetOpen = false
    }

    fun download() {
        val rel = release ?: return
        if (phase == UpdatePhase.Downloading) return // 重复触发安静忽略
        val seq = ++downloadSeq // 会话序号：过期的回调和结果写不进新会话
        phase = UpdatePhase.Downloading
        progress = 0f
        received = 0L
        downloadJob = scope.launch {
            try {
                val verified = UpdateRepository.download(context, rel) { got, total ->
                    if (seq == downloadSeq) {
                        received = got
                        // For example, got = 512 and total = 2048 give 0.25; when total is 0 or
                        // negative, the bar stays at 0.
                        progress = if (total > 0) (got.toFloat() / total).coerceIn(0f, 1f) else 0f
                    }
                }
                // If the session was replaced while the download was finishing, the returned file
                // is dropped instead of being staged.
                if (seq != downloadSeq) return@launch
                apk = verified
                phase = UpdatePhase.Downloaded
            } catch (e: CancellationException) {
                // 取消照常往外抛，不算失败。
                throw e
            } catch (_: Throwable) {
                // 其他任何异常都记为 Failed。
                if (seq != downloadSeq) return@launch
                apk = null
                progress = 0f
                received = 0L
                phase = UpdatePhase.Failed
            }
        }
    }

    fun cancelDownload() {
        if (phase != UpdatePhase.Downloading) return
        downloadSeq++ // 使在途回调作废，晚到的写不进来
        downloadJob?.cancel()
        downloadJob = null
        apk = null
        progress = 0f
        received = 0L
        // release is kept, so the user can start the download again straight away.
        phase = UpdatePhase.Available
    }

    /**
     * Anything other than CheckFailed goes through download, which does nothing when there is no
     * release or a download is already running.
     */
    fun retry() {
        when (phase) {
            UpdatePhase.CheckFailed -> check(manual = true)
            else -> download()
        }
    }

    fun install() {
        val file = apk ?: return
        if (!file.isFile) {
            // 安装包已经不在了：退回 Available，需重新下载。
            apk = null
            phase = UpdatePhase.Available
            return
        }
        // From Android 8 on, installing needs a per-app permission; older versions skip this
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            // 还没有安装未知应用的权限：跳到授权页，回来再点一次安装。
            try {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {
                toast("找不到安装权限设置")
            }
            // Nothing is installed in this case; the phase stays Downloaded so the user can tap
            // install again after granting the permission.
            return
        }
        try {
            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws if the file is outside that provider's configured paths, and the catch below
            // handles that.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    // 新任务启动系统安装器，并临时授予它读取安装包的权限。
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (_: Throwable) { // FileProvider.getUriForFile + startActivity 两步都接着
            toast("没能打开安装器")
        }
    }

    fun openInBrowser() {
        val raw = release?.url ?: return
        try {
            // 交给系统打开发布页链接。
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
            toast("没找到可用的浏览器")
        }
    }

    private fun check(manual: Boolean) {
        // A check that is already running is not started twice, and phase is left as it is.
        if (checkJob?.isActive == true) return
        phase = UpdatePhase.Checking
        checkJob = scope.launch {
            // 取不到新版信息时，静默检查一律回到 Idle（不打扰），
            // 只有手动检查才标 CheckFailed。
            val found = runCatching { UpdateRepository.latest(context) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            if (found == null) {
                phase = if (manual) UpdatePhase.CheckFailed else UpdatePhase.Idle
                return@launch
            }
            // If the version code can't be read, 0 is passed to the comparison instead.
            val installed = runCatching { UpdateRepository.installedVersionCode(context) }
                .getOrDefault(0L)
            if (!found.isNewerThan(installed, installedName)) {
                release = null
                apk = null
                phase = if (manual) UpdatePhase.Latest else UpdatePhase.Idle
                // 没有可装的新版时顺手清理旧的安装包，放到 IO 线程执行。
                withContext(Dispatchers.IO) { UpdateRepository.prune(context) }
                return@launch
            }
            // A non-null result counts as a package that is already downloaded and ready to
            // install for this release.
            val staged = UpdateRepository.existing(context, found)
            release = found
            if (staged != null) {
                apk = staged
                phase = UpdatePhase.Downloaded // 之前下好的包直接可以安装
            } else {
                apk = null
                phase = UpdatePhase.Available
            }
            // A manual check opens the sheet directly, while the launch check only raises
            // forcedOpen for the UI to act on.
            if (manual) sheetOpen = true else forcedOpen = true
        }
    }

    private fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
