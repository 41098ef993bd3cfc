package plan.jiyiho.cn.daymark.data.account

/** 统一异常：携带状态码。 */
class ApiException(val status: Int, message: String) : Exception(message)
