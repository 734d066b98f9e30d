/*
 * Starts the game and joins its parts: the home screen, the deck with the gun and effect faces, the
 * settings panel over both, the sounds, the motion sensors, the torch and the membership. Settings,
 * the theme and a watch's wrist are kept in the "game" preferences; membership keeps its own. A phone
 * keeps the muzzle to the left, the side its upright tilt measures.
 */
package dev.evnonix.game

import android.app.Activity
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import dev.evnonix.game.membership.Membership
import dev.evnonix.game.motion.EffectMotion
import dev.evnonix.game.motion.EffectMotionResult
import dev.evnonix.game.motion.Frame
import dev.evnonix.game.motion.GameMotion
import dev.evnonix.game.motion.MuzzleDirection
import dev.evnonix.game.motion.gestures
import org.json.JSONArray
import kotlin.math.abs

class GameActivity : Activity() {
    private val prefs by lazy { getSharedPreferences("game", MODE_PRIVATE) }
    private val watch by lazy { isWatchTarget }
    lateinit var membership: Membership
        private set
    private lateinit var exhibits: List<Exhibit>
    private lateinit var sounds: GameSounds
    private lateinit var motion: GameMotion
    private lateinit var effectMotion: EffectMotion
    private lateinit var home: HomeScreen
    private lateinit var deck: DeckScreen
    private lateinit var settings: SettingsPanel
    private var flash: ShotFlash? = null
    private val magazines = HashMap<String, Magazine>()
    private var mode = PlayMode.HOME
    private var index = 0
    private var effect = SoundEffect.STAR
    private var feedback = EffectFeedback.READY
    private var sceneState = LoadState.WAITING
    private var artState = LoadState.WAITING
    private val effectDone = Runnable { showEffect(EffectFeedback.READY) }

    val atHome get() = mode == PlayMode.HOME
    val hasShotFlash by lazy {
        val cameras = getSystemService(CAMERA_SERVICE) as CameraManager
        runCatching { cameras.cameraIdList.any { cameras.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true } }.getOrDefault(false)
    }
    internal var currentTheme = ExhibitTheme.VAULT
        private set
    var muzzleDirection = MuzzleDirection.LEFT
        set(value) {
            field = value
            prefs.edit().putString("wrist", value.name).apply()
            deck.gun.muzzleDirection = value
            motion.muzzleDirection = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        membership = Membership(this, watch)
        effect = SoundEffect.saved(prefs.getString("effect", null))
        currentTheme = ExhibitTheme.entries.firstOrNull { it.name == prefs.getString("theme", null) } ?: ExhibitTheme.VAULT
        exhibits = JSONArray(assets.open("exhibits.json").bufferedReader().use { it.readText() }).let { list ->
            List(list.length()) { i ->
                val o = list.getJSONObject(i)
                Exhibit(
                    o.getString("id"), o.getString("name"), o.getString("gesture"), o.getInt("capacity"),
                    o.getDouble("scale").toFloat(), o.getDouble("x").toFloat(), o.getDouble("y").toFloat(),
                    o.getDouble("tilt").toFloat(), o.getDouble("volume").toFloat(), o.getBoolean("reload"),
                    o.getDouble("reloadVolume").toFloat(), o.getJSONObject("look"), o.getString("credits"),
                    o.getString("english"), o.getString("group"), o.getString("description"), o.getString("recording"),
                )
            }
        }
        sounds = GameSounds(this, exhibits, ::onSoundLoaded)
        effectMotion = EffectMotion(!watch)
        @Suppress("DEPRECATION")
        motion = GameMotion(this, { windowManager.defaultDisplay.rotation }, { if (mode == PlayMode.GUN) fire() }, ::onMotionFrame) { refreshDeck() }
        if (hasShotFlash) flash = ShotFlash(getSystemService(CAMERA_SERVICE) as CameraManager)
        buildView()
        if (watch) muzzleDirection = MuzzleDirection.saved(prefs.getString("wrist", null))
        membership.observe { refreshHome(); refreshDeck() }
        settings.restore(savedInstanceState)
        deck.effect.artwork = bitmap("effects.webp")?.let(::EffectArtwork)
        loadTheme()
    }

    private fun buildView() {
        home = HomeScreen(this, watch, ::openMode) { settings.open() }
        deck = DeckScreen(this, watch, ::goBack, { settings.open() }, ::switchTheme, ::cycle)
        settings = SettingsPanel(this, watch)
        deck.visibility = View.GONE
        var downX = 0f
        var downY = 0f
        deck.touchSurface.setOnClickListener { tap() }
        // A horizontal swipe of 48dp or more browses; anything shorter stays a tap.
        deck.touchSurface.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) { downX = event.x; downY = event.y }
            val dx = event.x - downX
            if (event.actionMasked == MotionEvent.ACTION_UP && abs(dx) >= DeckStyle.dp(this, 48) && abs(dx) > abs(event.y - downY)) {
                view.isPressed = false
                cycle(if (dx < 0) 1 else -1)
                true
            } else false
        }
        setContentView(FrameLayout(this).apply {
            addView(home, -1, -1)
            addView(deck, -1, -1)
            addView(settings, -1, -1)
        })
    }

    private fun bitmap(path: String) = runCatching { assets.open(path).use(BitmapFactory::decodeStream) }.getOrNull()

    /** Loads the current theme's room and home artwork, then the exhibit's art. */
    private fun loadTheme() {
        val room = bitmap(currentTheme.room)
        sceneState = if (room == null) LoadState.FAILED else LoadState.READY
        deck.gun.backgroundArt = room
        home.showArtwork(room, bitmap(currentTheme.skin(exhibits[0].id)), deck.effect.artwork?.get(SoundEffect.STAR))
        loadExhibit()
    }

    /** Loads the current exhibit's art for the current theme. */
    private fun loadExhibit() {
        val art = bitmap(currentTheme.skin(exhibits[index].id))
        artState = if (art == null) LoadState.FAILED else LoadState.READY
        deck.gun.show(exhibits[index], art)
        deck.gun.muzzleDirection = muzzleDirection
        refreshHome()
        refreshDeck()
    }

    private fun refreshHome() = home.setLocks(!membership.allowed(PlayMode.GUN), !membership.allowed(PlayMode.EFFECT))

    fun enabledSetting(key: String) = prefs.getBoolean(key, key == "sound" || key == "haptics")

    fun changeSetting(key: String, on: Boolean) {
        prefs.edit().putBoolean(key, on).apply()
        if (key == "sound" && !on) sounds.stop()
        if (key == "flash" && !on) flash?.stop()
        refreshDeck()
    }

    internal fun switchTheme() {
        currentTheme = if (currentTheme == ExhibitTheme.VAULT) ExhibitTheme.TOY else ExhibitTheme.VAULT
        prefs.edit().putString("theme", currentTheme.name).apply()
        loadTheme()
        settings.themeChanged()
    }

    fun openMode(next: PlayMode) {
        mode = next
        home.visibility = if (next == PlayMode.HOME) View.VISIBLE else View.GONE
        deck.visibility = if (next == PlayMode.HOME) View.GONE else View.VISIBLE
        sounds.stop()
        if (next == PlayMode.EFFECT) SoundEffect.entries.forEach(sounds::preload)
        showEffect(EffectFeedback.READY)
        refreshHome()
        startMotion()
        refreshDeck()
    }

    fun goBack() {
        when {
            settings.isOpen -> settings.back()
            mode != PlayMode.HOME -> openMode(PlayMode.HOME)
            else -> finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = goBack()

    fun cycle(step: Int) {
        if (mode == PlayMode.EFFECT) {
            effect = SoundEffect.entries[(effect.ordinal + step).mod(SoundEffect.entries.size)]
            prefs.edit().putString("effect", effect.name).apply()
            sounds.stop()
            showEffect(EffectFeedback.READY)
        } else {
            index = (index + step).mod(exhibits.size)
            loadExhibit()
        }
        startMotion()
        refreshDeck()
    }

    fun onPanelChanged() {
        if (settings.isOpen) { sounds.stop(); motion.stop() } else startMotion()
        refreshHome()
        refreshDeck()
    }

    /** Runs the sensors while a deck the player may use is open, with the exhibit's gesture. */
    private fun startMotion() {
        val usable = if (mode == PlayMode.EFFECT) membership.allowed(PlayMode.EFFECT) else mode == PlayMode.GUN && membership.allowed(exhibits[index].id)
        if (!usable || settings.isOpen) { motion.stop(); return }
        effectMotion.reset()
        motion.start(if (mode == PlayMode.GUN) exhibits[index].gesture else null)
    }

    private fun refreshDeck() {
        if (mode == PlayMode.HOME) return
        val soundOn = enabledSetting("sound")
        val needsSamples = motion.available && !motion.samplingReady
        if (mode == PlayMode.EFFECT) {
            deck.describe(PlayMode.EFFECT, effect.title, currentTheme, soundOn)
            if (!membership.allowed(PlayMode.EFFECT)) return deck.locked(effect.title, false, settings::membership)
            deck.status(Startup.check(LoadState.READY, if (deck.effect.artwork == null) LoadState.FAILED else LoadState.READY, sounds.state(effect), needsSamples)
                .message.ifEmpty { effect.gesture.hint })
            return
        }
        val item = exhibits[index]
        deck.describe(PlayMode.GUN, item.name, currentTheme, soundOn)
        if (!membership.allowed(item.id)) return deck.locked(item.name, !membership.member && membership.left == 0, settings::membership)
        val magazine = magazine(item).apply { refresh(SystemClock.uptimeMillis()) }
        val spec = gestures[item.gesture]
        val hint = Startup.check(sceneState, artState, sounds.state(item), needsSamples).message
            .ifEmpty { (if (membership.member) spec?.hint else spec?.trialPrompt).orEmpty() }
        deck.gunStatus(hint, magazine.remaining, magazine.capacity, if (membership.member) null else membership.left)
    }

    private fun magazine(item: Exhibit) = magazines.getOrPut(item.id) { Magazine(item.capacity) }

    private fun tap() {
        if (mode == PlayMode.GUN) fire()
        else if (!membership.allowed(PlayMode.EFFECT)) settings.membership()
        else playEffect(directTap = true)
    }

    private fun fire() {
        val item = exhibits[index]
        if (!membership.allowed(item.id)) return settings.membership()
        membership.fire(item.id) { shoot(item) }
        if (!membership.allowed(item.id)) { motion.stop(); refreshHome() }
        refreshDeck()
    }

    private fun shoot(item: Exhibit): Boolean {
        val magazine = magazine(item)
        if (!magazine.consume(SystemClock.uptimeMillis())) return false
        val soundOn = enabledSetting("sound")
        if (soundOn) sounds.play(item)
        deck.gun.flash()
        if (magazine.remaining == 0) {
            if (soundOn && item.reload) sounds.refill(item)
            deck.postDelayed({ refreshDeck() }, magazine.refillAt - SystemClock.uptimeMillis())
        }
        if (enabledSetting("flash")) flash?.pulse()
        if (enabledSetting("haptics")) getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        return true
    }

    private fun playEffect(directTap: Boolean) {
        if (enabledSetting("sound")) sounds.play(effect, directTap)
        showEffect(EffectFeedback.PLAYING)
        deck.postDelayed(effectDone, if (directTap) effect.tapDurationMs else effect.durationMs)
    }

    private fun showEffect(state: EffectFeedback) {
        deck.removeCallbacks(effectDone)
        feedback = state
        deck.effect.show(effect, state, !enabledSetting("reduced"))
    }

    fun onMotionFrame(frame: Frame) {
        if (mode != PlayMode.EFFECT || !membership.allowed(PlayMode.EFFECT)) return
        when (effectMotion.accept(effect.gesture, frame)) {
            EffectMotionResult.CHARGE -> {
                if (enabledSetting("sound")) sounds.charge(effect)
                showEffect(EffectFeedback.CHARGING)
            }
            EffectMotionResult.PLAY -> playEffect(directTap = false)
            EffectMotionResult.CANCEL -> if (feedback == EffectFeedback.CHARGING) showEffect(EffectFeedback.READY)
            EffectMotionResult.NONE -> Unit
        }
    }

    fun onSoundLoaded() = refreshDeck()

    override fun onResume() {
        super.onResume()
        startMotion()
    }

    override fun onPause() {
        sounds.stop()
        motion.stop()
        flash?.stop()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        settings.save(outState)
    }

    override fun onDestroy() {
        membership.observe(null)
        sounds.release()
        flash?.release()
        super.onDestroy()
    }
}
