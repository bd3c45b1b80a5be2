// Stand-in for the v2ray engine's ServerConfig: one outbound server read from a share link.
package com.v2ray.ang.dto

/** id is the user id (vmess, vless) or the password (trojan, shadowsocks); method is shadowsocks' cipher. */
data class ServerConfig(val protocol: String, val remarks: String, val address: String, val port: Int, val id: String,
                        val method: String = "")
