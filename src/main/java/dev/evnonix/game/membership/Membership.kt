/*
 * Keeps the player's membership state: a license token stored in private shared preferences is
 * checked by LicenseVerifier against a device value built from the Android ID, and the result is
 * held in `current`. Trial uses are counted in the same preferences, and access decisions are
 * passed to PlayAccess. request builds a JSON body for each action, posts it over HTTPS, validates
 * the reply and, after a successful activation or pairing, writes the new license. Only a listener
 * registered through observe reloads that license; without one, callers must call reload
 * themselves.
 */
package dev.evnonix.game.membership

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.evnonix.game.PlayMode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * `watch` selects the watch or phone role; each action in request asserts the role it needs and
 * throws IllegalStateException otherwise.
 */
class Membership(context: Context, val watch: Boolean) {
    /**
     * `expired` is set only for HTTP 410 in post.
     */
    class Problem(val hint: String, val expired: Boolean = false) : Exception(hint)

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("membership", Context.MODE_PRIVATE)
    /**
     * Null when the Android ID is missing or blank, which leaves `current` null and makes activate
     * and watch/start throw Problem.
     */
    private val device by lazy {
        Settings.Secure.getString(app.contentResolver, "android_id")?.takeIf(String::isNotBlank)?.let(Cps::binding)
    }
    private val verifier = LicenseVerifier(watch, { Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP) })
    private var current: License? = null
    private var onChange: (() -> Unit)? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "license") { reload(); onChange?.invoke() }
    }
    init { reload() }
    val license get() = current
    val member get() = current != null
    /** Remaining trial uses, clamped to 0..[PlayAccess.LIMIT]. */
    val left get() = prefs.getInt("remaining", PlayAccess.LIMIT).coerceIn(0, PlayAccess.LIMIT)

    /**
     * Only one callback is kept; passing null also unregisters the listener.
     */
    fun observe(callback: (() -> Unit)?) {
        onChange = callback
        if (callback == null) prefs.unregisterOnSharedPreferenceChangeListener(listener)
        else prefs.registerOnSharedPreferenceChangeListener(listener)
    }
    fun reload() {
        // `current` becomes null when no token is stored, the device value is null, or
        // verification returns null.
        current = prefs.getString("license", null)?.let { token -> device?.let { verifier.verify(token, it) } }
    }
    fun allowed(model: String) = allowed(PlayMode.GUN, model)
    /** Delegates the access rule to [PlayAccess]. */
    fun allowed(mode: PlayMode, model: String = PlayAccess.TRIAL_MODEL) =
        PlayAccess.allowed(mode, member, left, model)
    /** Saves the decremented trial count only after the trigger was accepted. */
    fun fire(model: String, trigger: () -> Boolean) =
        PlayAccess.fire(model, member, left, trigger) { prefs.edit().putInt("remaining", it).apply() }
    /**
     * `value` is the activation code, claim token or pin, depending on the action; unknown actions
     * throw IllegalStateException.
     */
    fun request(action: String, value: String = ""): JsonObject {
        val body = JsonObject()
        when (action) {
            "activate" -> {
                check(!watch)
                body.addProperty("deviceHash", device ?: throw Problem("无法识别本机，请稍后再试"))
                body.addProperty("bindingVersion", 1)
                body.addProperty("sku", "android_guns_v1")
                body.addProperty("code", Cps.normalize(value) ?: throw Problem("请检查激活码是否完整"))
            }
            "watch/start" -> {
                check(watch)
                body.addProperty("deviceHash", device ?: throw Problem("无法识别本机，请稍后再试"))
                body.addProperty("bindingVersion", 1)
            }
            "watch/claim" -> { check(watch); body.addProperty("token", value) }
            "watch/link" -> {
                check(!watch)
                // The local copy shadows the field; checkNotNull throws when no verified license
                // is held.
                val current = checkNotNull(current)
                body.addProperty("codeId", current.id)
                body.addProperty("license", current.token)
                body.addProperty("pin", value)
            }
            else -> error("未知操作")
        }
        val response = post(action, body)
        when {
            action == "watch/start" -> {
                // A reply that breaks the format throws IllegalArgumentException, and a missing
                // field throws NullPointerException.
                require(response.get("pin").asString.matches(Regex("[0-9]{8}")))
                require(response.get("token").asString.matches(Regex("[0-9a-f]{64}")))
            }
            action == "watch/link" -> require(response.get("status").asString == "LINKED")
            else -> {
                val status = response.get("status").asString
                // On the watch, a PENDING claim returns the reply without storing anything.
                // Otherwise the status must be PAIRED for the watch, or ACTIVATED or RESTORED for
                // the phone, so a PENDING activate fails require.
                if (!watch || status != "PENDING") {
                    require(if (watch) status == "PAIRED" else status in setOf("ACTIVATED", "RESTORED"))
                    val token = response.get("license").asString
                    val verified = verifier.verify(token, checkNotNull(device))
                        ?: throw Problem("授权验证失败，请核对应用版本或联系原店铺")
                    // Written synchronously so a failed save is reported.
                    if (!prefs.edit().putString("license", verified.token).commit())
                        throw Problem("保存失败，请检查存储空间后重试")
                }
            }
        }
        return response
    }
    private fun post(action: String, body: JsonObject): JsonObject {
        val url = URL("https://cps.example/v1/apps/YOUR_APP_ID/$action")
        return (url.openConnection() as HttpsURLConnection).run {
            try {
                // Redirects are not followed; connect and read time out after 8 and 12 seconds.
                requestMethod = "POST"; instanceFollowRedirects = false
                connectTimeout = 8000; readTimeout = 12000; useCaches = false; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Any non-200 code becomes a Problem whose hint depends on the code and the
                // action.
                if (responseCode != 200) {
                    val hint = when (responseCode) {
                        400, 404 -> if (action == "activate") "激活码无效或不适用，请核对原订单" else "请核对配对码和应用版本"
                        409 -> if (watch || action == "watch/link") "配对码已用或会员已绑定其他手表" else "已绑定其他手机，换机请联系原店铺"
                        410 -> if (action == "activate") "激活码已停用，请联系原店铺" else "配对码失效，请重新获取"
                        403 -> "手机授权无效，请联系原店铺"
                        429 -> "操作频繁，请稍后再试"
                        else -> "授权服务暂不可用，请稍后重试"
                    }
                    throw Problem(hint, expired = responseCode == 410)
                }
                val text = inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(2048)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Caps the body at 8192 bytes: after 8000 bytes, a further 300-byte read
                        // gives 8300 and throws IOException.
                        if (output.size() + count > 8192) throw IOException()
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                // A reply that is valid JSON but not an object makes Gson throw
                // IllegalStateException.
                JsonParser.parseString(String(text, Charsets.UTF_8)).asJsonObject
            } finally {
                // Runs on every path, including a thrown Problem or IOException.
                disconnect()
            }
        }
    }
}
