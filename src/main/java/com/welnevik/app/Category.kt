/*
 * One catalogue category: the slug sent to ApiClient.list and the name shown in the dialog.
 */
package com.welnevik.app

data class Category(val slug: String, val name: String)
