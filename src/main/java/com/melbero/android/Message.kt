/*
 * Holds one inbox message. fromJson throws on a missing field or a non-positive id, and always
 * yields an unread message.
 */
package com.melbero.android

import org.json.JSONObject

data class Message(
    val id: Long, val title: String, val body: String, val source: String, val createdAt: Long, val read: Boolean = false
) {
    companion object {
        fun fromJson(json: JSONObject) = Message(
            id = json.getLong("id").also { require(it > 0) },
            title = json.getString("title"), body = json.getString("body"),
            source = json.getString("source"), createdAt = json.getLong("created_at")
        )
    }
}
