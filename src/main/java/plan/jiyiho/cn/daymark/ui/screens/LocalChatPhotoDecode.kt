package plan.jiyiho.cn.daymark.ui.screens

import android.graphics.Bitmap
import java.io.File
import plan.jiyiho.cn.daymark.data.MediaFiles

/**
 * Holds only the path; each decode call builds a new File from it.
 */
internal class LocalChatPhotoDecode(private val path: String) {
  
  // Decodes the local photo with a size cap of 1440.
  suspend fun decode(): Bitmap? = MediaFiles.decode(File(path), 1440)
  
}
