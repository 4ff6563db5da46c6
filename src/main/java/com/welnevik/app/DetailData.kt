/*
 * Builds a DetailData from one JSON object. ContentItem.from reads the item fields from that same
 * object, cast comes from the "cast" array, and sources comes through Source.fromArray.
 */
package com.welnevik.app

import org.json.JSONObject

data class DetailData(
    val item: ContentItem,
    val cast: List<String>,
    val synopsis: String,
    val sources: List<Source>
) {
    companion object {
        fun from(data: JSONObject): DetailData {
            val castArr = data.optJSONArray("cast")
            val castList = mutableListOf<String>()
            if (castArr != null) {
                for (i in 0 until castArr.length()) {
                    // Empty entries are dropped, and a missing "cast" array leaves the list empty.
                    castArr.optString(i)?.takeIf { it.isNotEmpty() }?.let { castList.add(it) }
                }
            }
            return DetailData(
                item = ContentItem.from(data),
                cast = castList,
                synopsis = data.optString("synopsis"),
                sources = Source.fromArray(data.optJSONArray("sources"))
            )
        }
    }
}
