/*
 * Stand-in for the catalogue API server, which is not part of this project. A small HTTP server
 * (the JDK's com.sun.net.httpserver) answers the app's /api calls from stubs/catalog.json and the
 * request, in the envelope ApiClient reads, and serves the files those answers point at from
 * stubs/files/. Data paths starting with "/files/" get this server's address in front.
 */
package com.welnevik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object ApiServer {

    /** Starts the server on [port] (0 picks a free one) and returns its base URL. */
    fun start(port: Int = 0, dir: File = File("stubs")): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val catalog = JSONObject(File(dir, "catalog.json").readText().replace("\"/files/", "\"$base/files/"))
        server.createContext("/api/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val (code, body) = try {
                200 to JSONObject().put("ok", true).put("data", answer(catalog, ex.requestURI.path.removePrefix("/api/"), query))
            } catch (e: NoSuchElementException) {
                404 to JSONObject().put("ok", false).put("error", e.message)
            }
            send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())
        }
        server.createContext("/files/") { ex ->
            val f = File(dir, "files/" + File(ex.requestURI.path).name)
            if (f.isFile) send(ex, 200, if (f.name.endsWith(".png")) "image/png" else "application/octet-stream", f.readBytes())
            else send(ex, 404, "text/plain", "not found".toByteArray())
        }
        server.start()
        return base
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(catalog: JSONObject, path: String, q: Map<String, String>): JSONObject {
        val categories = catalog.getJSONArray("categories")
        val names = (0 until categories.length()).map { categories.getJSONObject(it) }
            .associate { it.getString("slug") to it.getString("name") }
        val items = catalog.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .onEach { it.put("category_name", names[it.optString("category")].orEmpty()) }
        val newest = items.sortedByDescending { it.optString("updated_at") }
        fun find() = items.find { it.optString("slug") == q["slug"] } ?: throw NoSuchElementException("콘텐츠를 찾을 수 없습니다.")
        fun matches(it: JSONObject, text: String?) = text.isNullOrEmpty() ||
            it.optString("title").contains(text, true) || it.optString("title_en").contains(text, true)
        return when (path) {
            "home" -> JSONObject().put("site", catalog.get("site")).put("categories", categories)
                .put("latest", JSONArray(newest.take(12))).put("banners", catalog.get("banners"))
            "list" -> page(when (q["sort"]) {
                "views" -> items.sortedByDescending { it.optInt("views") }
                "title" -> items.sortedBy { it.optString("title") }
                else -> newest
            }.filter { (q["category"] == null || it.optString("category") == q["category"]) && matches(it, q["q"]) }, q)
            "search" -> page(newest.filter { matches(it, q["q"].orEmpty()) }, q)
            "detail" -> find()
            "play" -> {
                val item = find()
                val sources = item.optJSONArray("sources") ?: JSONArray()
                val index = q["index"]?.toIntOrNull()?.takeIf { it in 0 until sources.length() } ?: 0
                JSONObject().put("title", item.optString("title")).put("poster", item.optString("poster"))
                    .put("sources", sources).put("selected_index", index)
                    .put("stream", sources.optJSONObject(index)).put("preroll", catalog.opt("preroll"))
            }
            "version" -> catalog.getJSONObject("version")
            else -> throw NoSuchElementException("알 수 없는 요청입니다: $path")
        }
    }

    private fun page(all: List<JSONObject>, q: Map<String, String>): JSONObject {
        val limit = (q["limit"]?.toIntOrNull() ?: 24).coerceIn(1, 100)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pages = maxOf(1, (all.size + limit - 1) / limit)
        return JSONObject().put("items", JSONArray(all.drop((page - 1) * limit).take(limit)))
            .put("page", page).put("pages", pages).put("total", all.size).put("has_more", page < pages)
    }
}

/** Runs the server alone on the port in welnevik.port (8080 when unset) until it is stopped. */
fun main() {
    println("API server: " + ApiServer.start(System.getProperty("welnevik.port", "8080").toInt()))
}
