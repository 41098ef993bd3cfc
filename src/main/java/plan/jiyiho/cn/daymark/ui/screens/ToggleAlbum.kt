/*
 * Flips the open flag stored under an album entry's key in the shared albumOpen map.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleAlbum(
                private val albumOpen: SnapshotStateMap<String, Boolean>,
                private val entry: ChatEntry,
            ) : () -> Unit {
                override fun invoke() {
                    // A missing key counts as closed, so the first call stores true and each later
                    // call flips the stored flag.
                    albumOpen[(entry as ChatEntry.Album).key] = !(albumOpen[entry.key] == true)
                }
            }
