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
            val id = o.optInt("id")
            val title = o.optString("title")
            val image = o.optString("image")
            val link = o.optString("link")
            return Banner(id, title, image, link)
        }
    }
}
