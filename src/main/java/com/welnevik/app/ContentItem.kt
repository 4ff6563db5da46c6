/*
 * Holds one content entry built from a JSON object, mapping its snake_case keys onto Kotlin
 * properties; from is the only builder and needs no particular call order.
 */
package com.welnevik.app

import org.json.JSONObject

data class ContentItem(
    val id: Int,
    val slug: String,
    val title: String,
    val titleEn: String,
    val poster: String,
    val category: String,
    val categoryName: String,
    val releaseYear: Int?,
    val episodes: Int,
    val broadcastDay: String,
    val views: Int,
    val isNew: Boolean,
    val updatedAt: String?,
) {
    companion object {
        /**
         * Missing keys never throw here: absent fields fall back to 0, an empty string or false,
         * while release_year and updated_at become null when absent or JSON null, because isNull
         * covers both cases.
         */
        fun from(json: JSONObject): ContentItem {
            return ContentItem(
                id = json.optInt("id"),
                slug = json.optString("slug"),
                title = json.optString("title"),
                titleEn = json.optString("title_en"),
                poster = json.optString("poster"),
                category = json.optString("category"),
                categoryName = json.optString("category_name"),
                releaseYear = if (json.isNull("release_year")) null else json.optInt("release_year"),
                episodes = json.optInt("episodes"),
                broadcastDay = json.optString("broadcast_day"),
                views = json.optInt("views"),
                isNew = json.optBoolean("is_new"),
                updatedAt = if (json.isNull("updated_at")) null else json.optString("updated_at")
            )
        }
    }
}
