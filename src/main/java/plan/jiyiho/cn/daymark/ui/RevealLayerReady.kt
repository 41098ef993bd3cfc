/*
 * Readiness check that is true only when coordinates exist and their measured width is positive,
 * so null or zero width gives false.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.compose.ui.layout.LayoutCoordinates

private suspend fun revealLayerReady(coordinates: LayoutCoordinates?): Boolean =
    coordinates != null && coordinates.size.width > 0
