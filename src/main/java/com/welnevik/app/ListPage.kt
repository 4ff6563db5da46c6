/*
 * Parses one page of a paged listing, turning each object in "items" into a ContentItem and
 * reading the paging counters with fallbacks.
 */
package com.welnevik.app

import org.json.JSONObject

data class ListPage(
    val items: List<ContentItem>,
    val page: Int,
    val pages: Int,
    val total: Int,
    val hasMore: Boolean,
) {
    companion object {
        fun from(data: JSONObject): ListPage {
            val items = buildList {
                val arr = data.optJSONArray("items")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Non-object entries are dropped, so items may be shorter than the JSON
                        // array.
                        val item = arr.optJSONObject(i) ?: continue
                        add(ContentItem.from(item))
                    }
                }
            }
            // With no paging keys the result reads as page 1 of 1, total 0, hasMore false.
            return ListPage(
                items = items,
                page = data.optInt("page", 1),
                pages = data.optInt("pages", 1),
                total = data.optInt("total", 0),
                hasMore = data.optBoolean("has_more", false),
            )
        }
    }
}
