package plan.jiyiho.cn.daymark.data.account

/** 卡片照片文件名：数字-12位小写十六进制.jpg。 */
private val CARD_PHOTO_NAME = Regex("^\\d+-[0-9a-f]{12}\\.jpg$")
