package plan.jiyiho.cn.daymark.rear

/** 投屏结果。背屏信息为空 -> NoRear。*/
enum class CastResult {
    Success,
    NoRear,
    /** 前台直给失败，且没有可用的 Shizuku/root 通道 */
    NeedChannel,
    /**
     * Channel path ends here when launch throws, no task id appears, or the task never lands.
     */
    Failed
}
