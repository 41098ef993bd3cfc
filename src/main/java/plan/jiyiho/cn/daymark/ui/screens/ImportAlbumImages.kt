package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import plan.jiyiho.cn.daymark.data.MediaFiles

/** Imports every picked album photo, skipping those that could not be imported. */
internal suspend fun importAlbumImages(uris: List<Uri>, context: Context): List<MediaFiles.IncomingImage> =
    uris.mapNotNull { uri -> importChatImage(context, uri) }
