package dev.evnonix.game.membership

import java.security.MessageDigest

object Cps {
    const val APP = ""
    const val BASE = ""
    const val SKU = "android_guns_v1"

    /** 内置信任的公钥：可信 kid → Base64 编码的公钥（kid 为该公钥 SHA-256 hex 的前 32 位）。 */
    val trusted: Map<String, String> = mapOf(
        "" to "",
    )

    fun sha(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** 设备绑定 = SHA-256(APP + androidId) 的 hex */
    fun binding(androidId: String): String {
        require(!androidId.isBlank())
        return hex(sha("$APP$androidId".toByteArray()))
    }

    /**
     * 去掉 '-' 与空白并转为大写；须符合格式正则，
     * 且末位字符等于校验字母表中下标为 SHA-256(第 3..22 位字符) 首字节低 5 位的字符。
     * 通过则返回规范化后的码，否则返回 null。
     */
    fun normalize(input: String): String? {
        val s = input.filterNot { c -> c == '-' || c.isWhitespace() }.uppercase()
        if (!Regex("").matches(s)) return null
        val k = s.substring(3, 23).toByteArray()
        val c = sha(k)[0].toInt() and 0x1F
        return if (s.last() == "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"[c]) s else null
    }
}
