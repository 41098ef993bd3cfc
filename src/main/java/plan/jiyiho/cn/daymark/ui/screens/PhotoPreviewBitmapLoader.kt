/*
 * Producer for produceState: suspends while LocalAlbum.thumbnail loads the photo with a fixed 1440
 * argument, then stores the result as the state's value.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import plan.jiyiho.cn.daymark.data.LocalAlbum
import plan.jiyiho.cn.daymark.data.LocalAlbum.LocalPhoto

internal class PhotoPreviewBitmapLoader(
    private val context: Context,
    private val photo: LocalPhoto,
) {
    suspend operator fun invoke(scope: ProduceStateScope<Bitmap?>) {
        scope.value = LocalAlbum.thumbnail(context, photo, 1440)
    }
}
