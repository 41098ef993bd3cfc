/*
 * Suspends while MediaFiles.importFromUri imports the image at uri, returning its nullable result
 * unchanged.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import plan.jiyiho.cn.daymark.data.MediaFiles

internal suspend fun importChatImage(context: Context, uri: Uri): MediaFiles.IncomingImage? = MediaFiles.importFromUri(context, uri)
