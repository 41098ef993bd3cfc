/*
 * Caches MP data as one JSON file per key under the app's files directory. write saves raw JSON
 * through a temp file and a rename, and read parses it back into an MpSnapshot.
 */
package plan.jiyiho.cn.daymark.ui.mp

import android.content.Context

import java.io.File

import org.json.JSONObject

internal class MpSnapshotStore(context: Context) {
  private val dir = File(context.filesDir, "mp-cache")

  fun read(key: String): MpSnapshot? {
    // A key that gives no file name is a cache miss.
    val name = fileName(key) ?: return null
    // Any I/O or JSON error becomes null through getOrNull.
    return runCatching {
      val file = File(dir, name)
      if (!file.isFile) return null
      val root = JSONObject(file.readText(Charsets.UTF_8))
      // A missing schemaVersion reads as 0, so it never matches.
      if (root.optInt("schemaVersion") != SCHEMA_VERSION) return null
      // An empty summary object counts as no summary.
      val summary =
        root
          .optJSONObject("summary")
          ?.takeIf { obj -> obj.length() > 0 }
          ?.let(::summaryFromJson)
      val txs =
        root.optJSONArray("tx")?.let { arr ->
          (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::txFromJson) }
        }
          ?: emptyList()
      val rules =
        root.optJSONArray("rules")?.let { arr ->
          (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::ruleFromJson) }
        }
          ?: emptyList()
      val products =
        root.optJSONArray("products")?.let { arr ->
          (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::productFromJson) }
        }
          ?: emptyList()
      // A file with no usable content is treated as a miss.
      if (summary == null && txs.isEmpty() && rules.isEmpty() && products.isEmpty()) return null
      MpSnapshot(summary, txs, rules, products)
    }
      .getOrNull()
  }

  fun write(key: String, json: JSONObject) {
    val name = fileName(key) ?: return
    runCatching {
      dir.mkdirs()
      val target = File(dir, name)
      val tmp = File(dir, "$name.tmp")
      tmp.writeText(json.toString(), Charsets.UTF_8)
      // If the rename fails, the old target is deleted and the rename is tried once more; errors
      // stay silent.
      if (!tmp.renameTo(target)) {
        target.delete()
        tmp.renameTo(target)
      }
    }
  }

  private fun fileName(key: String): String? {
    // Every character that is not a letter or digit becomes '_', so "a-b" and "a.b" share
    // "snapshot-a_b.json".
    val safe = key.map { if (it.isLetterOrDigit()) it else '_' }.joinToString("")
    if (safe.isEmpty()) return null
    return "snapshot-$safe.json"
  }

  companion object {
    const val SCHEMA_VERSION = 2
  }
}
