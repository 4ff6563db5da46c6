/*
 * Reads the catalogue API over HTTP off the main thread. The server answers
 * {"ok": true, "data": {...}} or {"ok": false, "error": "..."}; data goes to the models' from(),
 * and any failure throws an IOException whose message the screens show. The server's address is
 * the system property welnevik.api (see README).
 */
package com.welnevik.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object ApiClient {

    suspend fun home(): HomeData = HomeData.from(get("home"))

    suspend fun detail(slug: String): DetailData = DetailData.from(get("detail", "slug" to slug))

    suspend fun list(category: String?, q: String?, sort: String, page: Int, limit: Int): ListPage =
        ListPage.from(get("list", "category" to category, "q" to q, "sort" to sort, "page" to "$page", "limit" to "$limit"))

    suspend fun search(q: String, page: Int, limit: Int): ListPage =
        ListPage.from(get("search", "q" to q, "page" to "$page", "limit" to "$limit"))

    suspend fun play(slug: String, index: Int): PlayData = PlayData.from(get("play", "slug" to slug, "index" to "$index"))

    suspend fun version(): VersionInfo = VersionInfo.from(get("version"))

    /** Null parameters are left out of the query. */
    private suspend fun get(path: String, vararg params: Pair<String, String?>): JSONObject = withContext(Dispatchers.IO) {
        val base = System.getProperty("welnevik.api") ?: throw IOException("서버 주소가 설정되지 않았습니다.")
        val query = params.filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val conn = try {
            (URL("${base.trimEnd('/')}/api/$path?$query").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
            }
        } catch (e: Exception) { throw IOException("서버 주소가 잘못되었습니다: $base") }
        try {
            val code = try { conn.responseCode } catch (e: IOException) { throw IOException("서버에 연결할 수 없습니다.") }
            val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(body) } catch (e: JSONException) { throw IOException("서버 오류 ($code)") }
            if (!json.optBoolean("ok")) throw IOException(json.optString("error").ifEmpty { "서버 오류 ($code)" })
            json.optJSONObject("data") ?: JSONObject()
        } finally {
            conn.disconnect()
        }
    }
}
