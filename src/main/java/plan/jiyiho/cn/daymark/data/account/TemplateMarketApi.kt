package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject

import plan.jiyiho.cn.daymark.domain.TemplateCardRow

/** 模板卡片行转 JSON；可选字段仅在有值时写入 */
fun cardRowsToJson(rows: List<TemplateCardRow>): JSONArray = JSONArray().apply {
    rows.forEach { r ->
        put(JSONObject().put("t", r.t).put("s", r.s).put("a", r.a).apply {
            // True flags are written as 1; false flags and a blank x are left out entirely.
            if (r.x.isNotBlank()) put("x", r.x)
            if (r.b) put("b", 1)
            if (r.d) put("d", 1)
            if (r.f) put("f", 1)
        })
    }
}
