/*
 * Holds one banner's id, title, image and link, read from JSON.
 */
package com.welnevik.app

import org.json.JSONObject

data class Banner(val id: Int, val title: String, val image: String, val link: String) {
    companion object {
        /**
         * Missing keys give 0 or empty strings instead of throwing.
         */
        fun from(o: JSONObject): Banner {
            return Banner(o.optInt("id"), o.optString("title"), o.optString("image"), o.optString("link"))
        }
    }
}
