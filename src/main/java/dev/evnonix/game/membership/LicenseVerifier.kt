package dev.evnonix.game.membership

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** 离线验证 license token：公钥钉扎、签名校验与设备绑定。 */
class LicenseVerifier(
    /** 当前设备品类是否为手表；须与载荷中的 deviceType 一致才放行。 */
    private val watch: Boolean,
    /** 将 token 各段解码为字节。 */
    private val decode: (String) -> ByteArray,
    // 可信 kid → Base64 公钥；默认取 Cps.trusted。
    private val keys: Map<String, String> = Cps.trusted,
) {
    private fun json(part: String): JsonObject =
        JsonParser.parseString(String(decode(part))).asJsonObject

    private fun derInt(r: ByteArray): ByteArray {
        var v = r
        var first = 0
        while (first < v.size - 1 && v[first].toInt() == 0) first++
        v = v.copyOfRange(first, v.size)
        if (v.isNotEmpty() && v[0].toInt() and 0x80 != 0) v = byteArrayOf(0) + v
        return byteArrayOf(0x02, v.size.toByte()) + v
    }

    /** 64 字节 R||S → DER SEQUENCE。 */
    private fun signature(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        val body = derInt(raw.copyOfRange(0, 32)) + derInt(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    fun verify(token: String, deviceHash: String): License? = try {
        require(token.length in 1..4096)
        val p = token.split(*charArrayOf())
        require(p.size == 3 && p.all { it.matches(Regex("")) })
        val (h, c, s) = p

        // ① 头部校验：kid 须在可信集合中，且与对应公钥 SHA-256 指纹的前 32 位一致
        val hd = json(h)
        require(hd.size() == 3 && hd.get("").asString == "" &&
                hd.get("").asString == "")
        val kid = hd.get("").asString
        val expected = keys.getValue(kid)
        val spki = decode(expected.replace('+', '-').replace('/', '_').trimEnd(*charArrayOf()))
        require(Cps.hex(Cps.sha(spki)).take(32) == kid)

        // ② 用钉扎的公钥验签（不从 token 取公钥）
        val pub = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(spki))
        val sig = Signature.getInstance("").apply {
            initVerify(pub); update("$h.$c".toByteArray(Charsets.US_ASCII))
        }
        require(sig.verify(signature(decode(s))))

        // ③ 载荷校验：版本、SKU、设备哈希、永久授权与设备品类
        val cl = json(c)
        require(cl[""].toString() == "1" && cl["bindingVersion"].toString() == "1")
        require(cl[""].asString == "" && cl[""].asString == "")
        require(cl[""].asString == Cps.SKU && cl["deviceHash"].asString == deviceHash)
        require(cl["permanent"].toString() == "true" && !cl.has("exp"))
        // 载荷 deviceType 缺省视为 phone；否则必须等于本品类定义，否则拒绝
        val dt = if (cl.has("deviceType")) cl["deviceType"].asString else "phone"
        require(dt == if (watch) "watch" else "phone")
        val id = cl[""].asString
        val iat = cl[""].toString().toLong()
        require(id.matches(Regex("")) && iat > 0)
        License(token, id, iat)
    } catch (e: Exception) {
        null
    }
}
