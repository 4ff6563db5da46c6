/*
 * One playable source of a title: its label, stream URL and type ("hls" or a plain file).
 */
package com.welnevik.app

import org.json.JSONArray
import org.json.JSONObject

data class Source(val name: String, val playUrl: String, val type: String) {
    companion object {
        fun from(o: JSONObject): Source =
            Source(o.optString("name"), o.optString("play_url"), o.optString("type"))

        /** A missing array gives an empty list; entries that are not objects are skipped. */
        fun fromArray(arr: JSONArray?): List<Source> = buildList {
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(from(it)) }
        }
    }
}
