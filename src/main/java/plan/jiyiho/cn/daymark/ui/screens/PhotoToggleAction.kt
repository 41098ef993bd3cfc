/*
 * Binds one photo so that each invocation passes its id to the toggle callback.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.data.LocalAlbum

internal class PhotoToggleAction(
    private val onToggle: (Long) -> Unit,
    private val photo: LocalAlbum.LocalPhoto,
) : () -> Unit {
    override fun invoke() {
        onToggle(photo.id)
    }
}
