/*
 * Reads rear display info on the IO dispatcher, passing a null result through unchanged.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context

import plan.jiyiho.cn.daymark.rear.RearDisplay

internal suspend fun loadRearInfo(context: Context): RearDisplay.RearInfo? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        RearDisplay.info(context)
    }
