/*
 * Carries a preroll ad's fields, built by from, which returns null for a null object.
 */
package com.welnevik.app

import org.json.JSONObject

data class Preroll(
    val title: String,
    val image: String,
    val link: String,
    val seconds: Int,
) {
    companion object {
        fun from(o: JSONObject?): Preroll? {
            if (o == null) return null
            return Preroll(
                title = o.optString("title"),
                image = o.optString("image"),
                link = o.optString("link"),
                seconds = o.optInt("seconds", 10),
            )
        }
    }
}
