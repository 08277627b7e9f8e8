/*
 * Turns a user-entered server address and device token into an Endpoint. The address must be a
 * bare HTTPS URL, and the token must be a printable ASCII string with no spaces.
 */
package com.melbero.android

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class Endpoint(val server: String, val token: String) {
    companion object {
        fun parse(server: String, token: String): Endpoint {
            val url = server.trim().toHttpUrlOrNull()
            require(url != null && url.isHttps && url.encodedUsername.isEmpty() && url.encodedPassword.isEmpty() &&
                url.query == null && url.fragment == null) { "请输入完整的 HTTPS 服务器地址" }
            val trimmedToken = token.trim()
            require(trimmedToken.length in 1..256 && trimmedToken.all { it.code in 0x21..0x7e }) { "请输入有效的设备令牌" }
            return Endpoint(url.toString().trimEnd('/'), trimmedToken)
        }
    }
}
