package plan.jiyiho.cn.daymark.data

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import plan.jiyiho.cn.daymark.widget.DaymarkWidgetProvider

/**
 * Application-scoped owner of the SQLite database: every read and write runs
 * to completion on a dedicated single-threaded background executor.
 *
 * A synchronous caller blocks (`Future.get`) until its own task has finished.
 */
object DaymarkStore {
    /**
     * Volatile so that the unsynchronized first check in init sees a fully built helper.
     */
    @Volatile
    private var database: DaymarkDatabase? = null

    /**
     * One thread serializes every database task. A block must not call read, write or snapshotTo:
     * the nested task would queue behind its caller, which waits on it forever.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "daymark-db").apply { isDaemon = true }
    }

    /**
     * Only the application context is kept, so no activity is held by this object.
     */
    fun init(context: Context) {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database = DaymarkDatabase(context.applicationContext)
                }
            }
        }
    }

    private fun helper(context: Context): DaymarkDatabase {
        init(context)
        return database!!
    }

    fun <T> read(context: Context, block: (SQLiteDatabase) -> T): T =
        submit(context, inTransaction = false, block)

    fun <T> write(context: Context, block: (SQLiteDatabase) -> T): T =
        submit(context, inTransaction = true, block)

    /**
     * write commits only when block returns. If block throws, the transaction ends without
     * setTransactionSuccessful and is rolled back.
     */
    private fun <T> submit(context: Context, inTransaction: Boolean, block: (SQLiteDatabase) -> T): T {
        val future = executor.submit<T> {
            val db = helper(context).writableDatabase
            if (!inTransaction) {
                block(db)
            } else {
                db.beginTransaction()
                try {
                    block(db).also { db.setTransactionSuccessful() }
                } finally {
                    db.endTransaction()
                }
            }
        }
        try {
            return future.get()
        } catch (e: ExecutionException) {
            // Callers see the block's own exception rather than the ExecutionException wrapper.
            throw e.cause ?: e
        }
    }

    /**
     * Writes a self-contained SQLite image of the live database to [target]
     * with `VACUUM INTO`. If that fails or leaves no non-empty file, the WAL is
     * checkpointed and the database file is copied instead.
     *
     * Returns row counts of the main tables, read from the live database.
     */
    fun snapshotTo(context: Context, target: File): Map<String, Long> = submit(context, inTransaction = false) { db ->
        target.parentFile?.mkdirs()
        // VACUUM INTO rejects an existing non-empty target, so any stale file is removed first.
        if (target.exists()) target.delete()

        val vacuumed = runCatching {
            // Single-quoted SQL literal; escape any quote in the path.
            db.execSQL("VACUUM INTO '${target.absolutePath.replace("'", "''")}'")
        }.isSuccess && target.isFile && target.length() > 0

        if (!vacuumed) {
            // Fall back to checkpointing the WAL into the main file and copying it.
            runCatching { db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() } }
            File(db.path).copyTo(target, overwrite = true)
        }

        // The counts run in the same task, so no other write lands between the snapshot and them.
        // Soft-deleted events are excluded.
        mapOf(
            "events" to countRows(db, "events", "deleted_at IS NULL"),
            "media" to countRows(db, "media", null),
            "templates" to countRows(db, "templates", null),
            "circlePosts" to countRows(db, "circle_posts", null)
        )
    }

    private fun countRows(db: SQLiteDatabase, table: String, where: String?): Long {
        val sql = "SELECT COUNT(*) FROM $table${if (where == null) "" else " WHERE $where"}"
        return db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    }

    /**
     * Sends an update broadcast to each widget provider that has placed
     * widgets; does nothing when none are placed.
     */
    fun notifyWidgets(context: Context) {
        val app = context.applicationContext
        val manager = AppWidgetManager.getInstance(app)
        for (provider in DaymarkWidgetProvider.entries) {
            val ids = manager.getAppWidgetIds(ComponentName(app, provider))
            if (ids.isEmpty()) continue
            app.sendBroadcast(
                Intent(app, provider).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
            )
        }
    }
}
