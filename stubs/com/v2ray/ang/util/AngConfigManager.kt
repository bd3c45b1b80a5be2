// Stand-in for the v2ray engine's AngConfigManager: reads a share link (vmess:// base64 JSON, vless://, trojan://,
// ss://) into a ServerConfig.
package com.v2ray.ang.util

import android.util.Base64
import com.v2ray.ang.dto.ServerConfig
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {
    /** The server the link names, or null for text that is no share link it can read. */
    fun importConfig(link: String): ServerConfig? = try {
        val text = link.trim()
        val name = URLDecoder.decode(text.substringAfter('#', ""), "UTF-8")
        when {
            text.startsWith("vmess://") -> JSONObject(decode(text.substring(8))).let {
                ServerConfig("vmess", it.optString("ps"), it.getString("add"), it.getString("port").toInt(), it.getString("id"))
            }
            text.startsWith("vless://") || text.startsWith("trojan://") -> URI(text).let {
                ServerConfig(it.scheme, name, it.host, it.port, URLDecoder.decode(it.rawUserInfo, "UTF-8"))
            }
            text.startsWith("ss://") -> {
                // ss://base64(method:password)@host:port#name, or the older ss://base64(method:password@host:port)#name
                val body = text.substring(5).substringBefore('#')
                val plain = if ('@' in body) decode(body.substringBefore('@')) + "@" + body.substringAfter('@') else decode(body)
                val user = plain.substringBeforeLast('@')
                val host = plain.substringAfterLast('@')
                if (':' !in user) null
                else ServerConfig("shadowsocks", name, host.substringBeforeLast(':'),
                        host.substringAfterLast(':').takeWhile { it.isDigit() }.toInt(), user.substringAfter(':'), user.substringBefore(':'))
            }
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun decode(text: String) = String(Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)
}
