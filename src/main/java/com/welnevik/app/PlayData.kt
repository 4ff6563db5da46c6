/*
 * Builds PlayData from JSON, handing the source list, the chosen stream and the preroll to their
 * own parsers.
 */
package com.welnevik.app

import org.json.JSONObject

data class PlayData(
    val title: String,
    val poster: String,
    val sources: List<Source>,
    val selectedIndex: Int,
    val stream: Source?,
    val preroll: Preroll?,
) {
    companion object {
        fun from(data: JSONObject): PlayData {
            // An absent or non-object "stream" leaves stream null, so Source.from is never called
            // with null.
            val stream = data.optJSONObject("stream")
            // selectedIndex falls back to 0 when "selected_index" is missing.
            return PlayData(
                title = data.optString("title"),
                poster = data.optString("poster"),
                sources = Source.fromArray(data.optJSONArray("sources")),
                selectedIndex = data.optInt("selected_index", 0),
                stream = stream?.let { Source.from(it) },
                preroll = Preroll.from(data.optJSONObject("preroll")),
            )
        }
    }
}
