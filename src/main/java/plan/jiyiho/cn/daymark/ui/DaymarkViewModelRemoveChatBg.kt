/*
 * Deletes one chat background file for a user through ChatBgStore on the IO dispatcher, returning
 * the store's Boolean result unchanged.
 */
package plan.jiyiho.cn.daymark.ui

import android.app.Application

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.ChatBgStore

private suspend fun removeChatBg(app: Application, uid: Long, file: File): Boolean =
    withContext(Dispatchers.IO) { ChatBgStore.delete(app, uid, file) }
