/*
 * Turns a home-screen JSON object into a HomeData, taking site text from a nested "site" object
 * and building category, latest and banner lists from arrays. Missing fields or arrays give empty
 * strings or empty lists.
 */
package com.welnevik.app

import org.json.JSONObject

data class HomeData(
    val siteName: String,
    val notice: String,
    val telegram: String,
    val categories: List<Category>,
    val latest: List<ContentItem>,
    val banners: List<Banner>,
) {
    companion object {
        fun from(data: JSONObject): HomeData {
            // With no "site" object, an empty one stands in, so the name, notice and telegram
            // fields become "".
            val site = data.optJSONObject("site") ?: JSONObject()
            val cats = buildList {
                val arr = data.optJSONArray("categories")
                arr?.let { for (i in 0 until it.length()) {
                    // Entries that are not objects are skipped.
                    val o = it.optJSONObject(i) ?: continue
                    add(Category(o.optString("slug"), o.optString("name")))
                } }
            }
            val latest = buildList {
                val arr = data.optJSONArray("latest")
                arr?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let { o -> add(ContentItem.from(o)) } }
            }
            val banners = buildList {
                val arr = data.optJSONArray("banners")
                arr?.let { for (i in 0 until it.length()) {
                    val b = Banner.from(it.optJSONObject(i) ?: continue)
                    // Banners with an empty image are dropped, so an array of three with one blank
                    // image yields two banners.
                    if (b.image.isNotEmpty()) add(b)
                } }
            }
            return HomeData(
                siteName = site.optString("name"),
                notice = site.optString("notice"),
                telegram = site.optString("telegram"),
                categories = cats,
                latest = latest,
                banners = banners,
            )
        }
    }
}
