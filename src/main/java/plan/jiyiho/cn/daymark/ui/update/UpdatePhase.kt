package plan.jiyiho.cn.daymark.ui.update

/** 更新流程的相态。 */
enum class UpdatePhase {
    /** 待命：未检查，或检查结果已被清掉。 */
    Idle,

    /** 正在检查新版本。 */
    Checking,

    /** 手动检查确认已是最新。 */
    Latest,

    /** 手动检查失败。 */
    CheckFailed,

    /** 有新版，尚无可用的安装包。 */
    Available,

    /** 正在下载；[UpdateController.progress]/[UpdateController.received] 跟着走。 */
    Downloading,

    /** 安装包已就绪，可以安装。 */
    Downloaded,

    /** 下载失败；重试会重新下载。 */
    Failed,
}
