package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import java.io.File
import plan.jiyiho.cn.daymark.data.MediaFiles

/** Imports one captured photo file. */
private suspend fun importImage(context: Context, file: File): MediaFiles.IncomingImage? =
    MediaFiles.importFromFile(context, file)
