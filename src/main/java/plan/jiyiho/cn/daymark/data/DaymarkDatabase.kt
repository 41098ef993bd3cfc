/*
 * Creates and upgrades the app's SQLite schema through SQLiteOpenHelper. A new database file runs
 * SCHEMA, which already holds every current column and the circle tables. An older file runs each
 * migration step whose threshold is above its stored version, in ascending order, so a version-1
 * file gets all four steps. Write-ahead logging and foreign keys are switched on, so the ON DELETE
 * CASCADE and SET NULL clauses in the schema take effect.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DaymarkDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Set before the first connection opens, so that open already uses WAL journaling.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Runs on every connection open, before onCreate or onUpgrade. SQLite leaves foreign keys off
     * per connection, so without this, deleting an event would not cascade to media and circle
     * posts, or null out widget_configs.event_id.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Runs only for a brand-new file. The helper then records DB_VERSION, so onUpgrade never runs
     * on it, and SCHEMA must match the fully migrated shape.
     */
    override fun onCreate(db: SQLiteDatabase) {
        SCHEMA.forEach { db.execSQL(it) }
    }

    /**
     * The checks are separate ifs, not else-if, so the steps chain. For example, oldVersion 3 runs
     * CIRCLE_SCHEMA and then MIGRATION_V5. SQLiteOpenHelper runs this inside a transaction, so a
     * failing statement rolls back the whole upgrade and leaves the old version recorded.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL(MIGRATION_V2)
        if (oldVersion < 3) MIGRATION_V3.forEach { db.execSQL(it) }
        if (oldVersion < 4) CIRCLE_SCHEMA.forEach { db.execSQL(it) }
        if (oldVersion < 5) MIGRATION_V5.forEach { db.execSQL(it) }
    }

    companion object {
        const val DB_NAME = "daymark.db"
        /**
         * Raising this needs a new step in onUpgrade and the same columns in SCHEMA, because fresh
         * installs skip onUpgrade.
         */
        const val DB_VERSION = 5

        /**
         * SQLite accepts a NOT NULL column added by ALTER TABLE only with a non-null default.
         * Existing rows receive -1.
         */
        private const val MIGRATION_V2 = "ALTER TABLE events ADD COLUMN remind_days INTEGER NOT NULL DEFAULT -1"

        private val MIGRATION_V3 = listOf(
            "ALTER TABLE events ADD COLUMN cover_as_card INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE events ADD COLUMN page_photo_blur INTEGER NOT NULL DEFAULT 40",
            "ALTER TABLE events ADD COLUMN card_photo_blur INTEGER NOT NULL DEFAULT 40"
        )

        /**
         * Shared by the version-4 upgrade and by SCHEMA, so every statement uses IF NOT EXISTS.
         * The UNIQUE event_id allows at most one post per event. Deleting an event removes its
         * post, and that removal cascades to the post's comments.
         */
        private val CIRCLE_SCHEMA = listOf(
            """
            CREATE TABLE IF NOT EXISTS circle_posts (
              id TEXT PRIMARY KEY NOT NULL,
              event_id TEXT NOT NULL UNIQUE REFERENCES events(id) ON DELETE CASCADE,
              caption TEXT NOT NULL DEFAULT '',
              author TEXT NOT NULL DEFAULT '我',
              liked INTEGER NOT NULL DEFAULT 0,
              like_count INTEGER NOT NULL DEFAULT 0,
              created_at INTEGER NOT NULL,
              remote_id TEXT,
              sync_state TEXT NOT NULL DEFAULT 'local'
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_circle_posts_created\n  ON circle_posts (created_at DESC)",
            """
            CREATE TABLE IF NOT EXISTS circle_comments (
              id TEXT PRIMARY KEY NOT NULL,
              post_id TEXT NOT NULL REFERENCES circle_posts(id) ON DELETE CASCADE,
              author TEXT NOT NULL DEFAULT '我',
              body TEXT NOT NULL,
              created_at INTEGER NOT NULL,
              remote_id TEXT,
              sync_state TEXT NOT NULL DEFAULT 'local'
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_circle_comments_post\n  ON circle_comments (post_id, created_at ASC)"
        )

        /**
         * The index is also in SCHEMA. Only the ALTER statements depend on the database not yet
         * having these columns.
         */
        private val MIGRATION_V5 = listOf(
            "ALTER TABLE templates ADD COLUMN kind TEXT NOT NULL DEFAULT 'custom'",
            "ALTER TABLE templates ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0",
            "CREATE INDEX IF NOT EXISTS idx_templates_kind\n  ON templates (kind, sort_order ASC)"
        )

        /**
         * CIRCLE_SCHEMA must stay declared above this property. Companion properties initialize in
         * declaration order, so moving it below would hand a null list to the concatenation. The
         * idx_events_live index is partial: it covers only rows whose deleted_at is NULL.
         */
        private val SCHEMA = listOf(
            """
            CREATE TABLE IF NOT EXISTS events (
              id TEXT PRIMARY KEY NOT NULL,
              title TEXT NOT NULL,
              mode TEXT NOT NULL CHECK (mode IN ('countdown','countup','periodic')),
              target_at INTEGER NOT NULL,
              timezone TEXT NOT NULL,
              all_day INTEGER NOT NULL DEFAULT 0,
              recurrence_json TEXT,
              template_id TEXT NOT NULL,
              template_config_json TEXT NOT NULL,
              cover_media_id TEXT,
              cover_as_card INTEGER NOT NULL DEFAULT 0,
              page_photo_blur INTEGER NOT NULL DEFAULT 40,
              card_photo_blur INTEGER NOT NULL DEFAULT 40,
              notes TEXT NOT NULL DEFAULT '',
              remind_days INTEGER NOT NULL DEFAULT -1,
              pinned INTEGER NOT NULL DEFAULT 0,
              sort_order REAL NOT NULL DEFAULT 0,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL,
              deleted_at INTEGER,
              remote_id TEXT,
              sync_state TEXT NOT NULL DEFAULT 'local'
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_events_live\n  ON events (pinned DESC, sort_order ASC, target_at ASC)\n  WHERE deleted_at IS NULL",
            "CREATE INDEX IF NOT EXISTS idx_events_updated\n  ON events (updated_at ASC)",
            """
            CREATE TABLE IF NOT EXISTS media (
              id TEXT PRIMARY KEY NOT NULL,
              event_id TEXT REFERENCES events(id) ON DELETE CASCADE,
              kind TEXT NOT NULL,
              relative_path TEXT NOT NULL,
              mime TEXT NOT NULL,
              width INTEGER,
              height INTEGER,
              byte_size INTEGER NOT NULL,
              sha256 TEXT,
              created_at INTEGER NOT NULL
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_media_event ON media (event_id)",
            """
            CREATE TABLE IF NOT EXISTS templates (
              id TEXT PRIMARY KEY NOT NULL,
              name TEXT NOT NULL,
              base_id TEXT NOT NULL,
              config_json TEXT NOT NULL,
              kind TEXT NOT NULL DEFAULT 'custom',
              sort_order INTEGER NOT NULL DEFAULT 0,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_templates_kind\n  ON templates (kind, sort_order ASC)",
            """
            CREATE TABLE IF NOT EXISTS widget_configs (
              id INTEGER PRIMARY KEY NOT NULL,
              event_id TEXT REFERENCES events(id) ON DELETE SET NULL,
              template_id TEXT NOT NULL,
              config_json TEXT NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
            "CREATE TABLE IF NOT EXISTS app_meta (\n  key TEXT PRIMARY KEY NOT NULL,\n  value TEXT NOT NULL\n)",
            """
            CREATE TABLE IF NOT EXISTS sync_outbox (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              entity TEXT NOT NULL,
              entity_id TEXT NOT NULL,
              op TEXT NOT NULL CHECK (op IN ('upsert','delete')),
              payload_json TEXT NOT NULL,
              created_at INTEGER NOT NULL,
              attempts INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_outbox_created ON sync_outbox (created_at ASC)"
        ) + CIRCLE_SCHEMA
    }
}
