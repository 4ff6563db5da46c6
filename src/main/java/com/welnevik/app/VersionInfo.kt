/*
 * The newest app version the server offers, compared by versionCode with the installed one.
 */
package com.welnevik.app

import org.json.JSONObject

data class VersionInfo(val versionCode: Long, val versionName: String, val notes: String, val apkUrl: String) {
    companion object {
        fun from(o: JSONObject): VersionInfo = VersionInfo(
            versionCode = o.optLong("version_code"),
            versionName = o.optString("version_name"),
            notes = o.optString("notes"),
            apkUrl = o.optString("apk_url"),
        )
    }
}
