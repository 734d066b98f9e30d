/*
 * Loads each given exhibit's shot and reload samples into one SoundPool capped at three streams,
 * and loads effect samples when asked. Sample ids are found by name in keys or by resource in
 * effectKeys. The load listener sorts finished ids into loaded or failed, and those two sets drive
 * state, loading and every play call. A shot requested while its sample is still loading is parked
 * and played only if the load ends in time. release clears the listener, stops the streams and
 * frees the pool, so it belongs after all other calls.
 */
package dev.evnonix.game

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

/**
 * Plays a shot and an optional reload sound for each exhibit, plus sound effects.
 * Missing assets are skipped, so the exhibit simply stays silent.
 */
internal class GameSounds(
    private val context: Context,
    items: List<Exhibit>,
    private val onLoad: () -> Unit = {},
) {
    private val pool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    // Maps names such as shot_<id> to SoundPool ids; 0 marks a name with no raw resource, which is
    // never retried and always makes state report FAILED.
    private val keys = LinkedHashMap<String, Int>()
    // Maps raw resource ids of effect samples to SoundPool ids; each resource is loaded at most
    // once.
    private val effectKeys = LinkedHashMap<Int, Int>()
    private val loaded = LinkedHashSet<Int>()
    private val failed = LinkedHashSet<Int>()
    // The shot parked by play while its sample loads, plus pendingAt, the uptime of that request.
    private var pendingShot: Exhibit? = null
    private var pendingAt = 0L
    // shotStream is the newest shot stream; previousShot holds the one before it, which only lift
    // exhibits keep playing.
    private var shotStream = 0
    private var previousShot = 0
    private var reloadStream = 0
    private var effectStream = 0

    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loaded += sampleId else failed += sampleId
            pendingShot?.let { exhibit ->
                val key = keys["shot_${exhibit.id}"]
                // Only the parked shot's own sample clears it; other samples finishing leave it
                // parked.
                if (key != null && key == sampleId) {
                    pendingShot = null
                    // 只有在请求后 120ms 内加载成功时才补播待播的射击音。
                    if (status == 0 && SystemClock.uptimeMillis() - pendingAt <= 120L) play(exhibit)
                }
            }
            // onLoad runs after every completion, whether it succeeded or failed.
            onLoad()
        }
        items.forEach(::preload)
    }

    private fun names(item: Exhibit): List<String> {
        return if (item.reload) listOf("shot_${item.id}", "refill_${item.id}")
        else listOf("shot_${item.id}")
    }

    private fun preload(name: String) {
        if (keys[name] != null) return
        // getIdentifier returns 0 when no raw resource has this name.
        val resource = context.resources.getIdentifier(name, "raw", context.packageName)
        keys[name] = if (resource == 0) 0 else pool.load(context, resource, 1)
    }

    fun preload(item: Exhibit) {
        names(item).forEach(::preload)
    }

    internal fun preload(effect: SoundEffect) {
        effect.samples.forEach { resource ->
            if (effectKeys[resource] == null) effectKeys[resource] = pool.load(context, resource, 1)
        }
    }

    fun state(item: Exhibit): LoadState = state(names(item).map { keys[it] })

    internal fun state(effect: SoundEffect): LoadState =
        state(effect.samples.map { effectKeys[it] })

    // A null id, never preloaded, counts as WAITING. Example: shot loaded but refill id 0 gives
    // FAILED; shot loaded and refill pending gives WAITING.
    private fun state(ids: List<Int?>): LoadState = when {
        ids.any { it == 0 || it in failed } -> LoadState.FAILED
        ids.all { it in loaded } -> LoadState.READY
        else -> LoadState.WAITING
    }

    fun loading(item: Exhibit): Boolean {
        val id = keys["shot_${item.id}"]
        // True only for a real shot id that has neither loaded nor failed yet.
        return id != null && id != 0 && id !in loaded && id !in failed
    }

    fun play(item: Exhibit): Boolean {
        if (loading(item)) {
            pendingShot = item
            pendingAt = SystemClock.uptimeMillis()
            // Parking reports success before anything sounds, and a later request replaces the
            // parked exhibit.
            return true
        }
        if (item.usesLift) {
            // 让上一发继续播放，只停掉更早的那一发。
            if (previousShot != 0) pool.stop(previousShot)
            // Example: shots A, B, C in a row; when C starts, A is stopped and B keeps playing.
            previousShot = shotStream
        } else {
            // Non-lift shots cut every stream, including reload and effect sounds.
            stop()
        }
        // Returns false when the sample is unknown, id 0, failed or still loading, or when the
        // pool gives no stream.
        return keys["shot_${item.id}"]?.takeIf { it in loaded }?.let { id ->
            shotStream = pool.play(id, item.volume, item.volume, 1, 0, 1f)
            shotStream != 0
        } ?: false
    }

    fun refill(item: Exhibit): Boolean {
        // Unlike play, refill stops nothing, so it can overlap the shot that is still sounding.
        return keys["refill_${item.id}"]?.takeIf { it in loaded }?.let { id ->
            reloadStream = pool.play(id, item.reloadVolume, item.reloadVolume, 1, 0, 1f)
            reloadStream != 0
        } ?: false
    }

    internal fun play(effect: SoundEffect, directTap: Boolean): Boolean =
        playEffect(if (directTap) effect.tapSample else effect.sample, 0.88f)

    internal fun charge(effect: SoundEffect): Boolean =
        effect.chargeSample?.let { playEffect(it, 0.88f) } ?: false

    private fun playEffect(resource: Int, volume: Float): Boolean =
        effectKeys[resource]?.takeIf { it in loaded }?.let { id ->
            // 先停掉其它声音，包括待播的射击音。
            stop()
            effectStream = pool.play(id, volume, volume, 1, 0, 1f)
            effectStream != 0
        } ?: false

    fun stop() {
        pendingShot = null
        if (previousShot != 0) pool.stop(previousShot)
        previousShot = 0
        if (shotStream != 0) pool.stop(shotStream)
        if (reloadStream != 0) pool.stop(reloadStream)
        if (effectStream != 0) pool.stop(effectStream)
        // Zeroing the ids keeps later stop calls from stopping old streams again.
        shotStream = 0
        reloadStream = 0
        effectStream = 0
    }

    fun release() {
        // Clearing the listener first keeps a late completion from playing a parked shot or
        // calling onLoad after release.
        pool.setOnLoadCompleteListener(null)
        stop()
        pool.release()
    }
}
