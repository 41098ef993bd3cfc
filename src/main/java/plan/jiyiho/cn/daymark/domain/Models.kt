package plan.jiyiho.cn.daymark.domain

/** 照片脱敏默认模糊半径。 */
const val PHOTO_BLUR_DEFAULT = 40
