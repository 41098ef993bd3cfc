package plan.jiyiho.cn.daymark.data

import java.net.URL

/**
 * The one setting that points every backend of the app at another server: the system property
 * `daymark.server` (for example `http://127.0.0.1:8080`, the stand-in server of stubs/). A coded
 * URL keeps its host as the first path segment there, so each backend stays apart. Unset, every
 * coded default stays as it is.
 */
object ServerSetting {
    fun url(coded: String): String {
        val server = System.getProperty("daymark.server")?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return coded
        val parsed = URL(coded)
        return server + "/" + parsed.host + parsed.file
    }
}
