package dev.evnonix.game

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GunDeckTest {
    private val controller by lazy { Robolectric.buildActivity(GameActivity::class.java).setup() }
    private val activity get() = controller.get()

    private fun texts() = activity.texts()
    private fun named(name: String) = activity.named(name)
    private fun tap(name: String) = activity.tap(name)
    private fun surface() = activity.shown().first { it.contentDescription?.endsWith("点按播放") == true }
    private fun pool() = activity.soundPool()
    private fun loadSounds() = activity.loadSounds()

    @Test
    fun deckOpensOnTheTrialModelAndBrowsesAllExhibitsWithNonTrialOnesLocked() {
        tap("模拟枪声")
        assertTrue(texts().contains("沙漠之鹰"))
        assertTrue(texts().toString(), texts().any { it.startsWith("正在加载音效…") && it.endsWith("试玩 100") })
        repeat(13) { tap("下一款") }
        assertTrue(texts().contains("沙漠之鹰"))
        tap("下一款")
        assertTrue(texts().containsAll(listOf("AK-47", "解锁 · ¥5.90")))
        (named("解锁 · ¥5.90").parent as View).performClick()
        assertTrue(texts().contains("会员中心"))
    }

    @Test
    fun aTapFiresOneRoundSpendsATrialAndKeepsIt() {
        tap("模拟枪声")
        loadSounds()
        assertTrue(texts().any { it.startsWith("连续向上抬腕") })
        surface().performClick()
        assertTrue(pool().wasResourcePlayed(R.raw.shot_deagle))
        assertTrue(shadowOf(activity.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        assertTrue(texts().any { it.endsWith("试玩 99") })
        assertEquals("弹匣剩余 6 / 7", named("弹匣剩余").contentDescription)
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        assertEquals(99, again.membership.left)
    }

    @Test
    fun theLastTrialShotLocksTheDeckAndTheHomeGunCard() {
        activity.getSharedPreferences("membership", 0).edit().putInt("remaining", 1).commit()
        tap("模拟枪声")
        surface().performClick()
        assertTrue(texts().any { it.startsWith("试玩结束") })
        tap("返回玩法首页")
        assertEquals("模拟枪声，会员解锁", named("模拟枪声").contentDescription)
    }

    @Test
    fun aLiftFiresTheTrialModelOnceTheMotionSamplesAreReady() {
        addAccelerometer()
        tap("模拟枪声")
        loadSounds()
        assertTrue(texts().any { it.startsWith("正在连接体感…") })
        lift()
        assertTrue(texts().any { it.startsWith("连续向上抬腕") && it.endsWith("试玩 99") })
        assertTrue(pool().wasResourcePlayed(R.raw.shot_deagle))
        // Tilting the phone so that the end where the muzzle is drawn rises fires as well.
        tilt(activity.shown().filterIsInstance<ExhibitView>().single().muzzleDirection.artScaleX)
        assertTrue(texts().any { it.endsWith("试玩 98") })
    }

    @Test
    fun anEmptiedMagazineIsFullAgainASecondLater() {
        tap("模拟枪声")
        repeat(8) { surface().performClick() }
        assertEquals(93, activity.membership.left)
        assertEquals("弹匣剩余 0 / 7", named("弹匣剩余").contentDescription)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        assertEquals("弹匣剩余 7 / 7", named("弹匣剩余").contentDescription)
    }

    @Test
    fun themeSwitchIsKeptAcrossRecreation() {
        tap("模拟枪声")
        tap("切换主题")
        assertTrue(named("切换主题").contentDescription.endsWith("软糖玩具屋"))
        val again = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        assertEquals(ExhibitTheme.TOY, again.currentTheme)
    }

    @Test
    fun soundOffIsKeptAndSilencesTheShot() {
        tap("设置")
        tap("播放声音")
        controller.recreate()
        assertFalse(activity.enabledSetting("sound"))
        tap("关闭设置")
        tap("模拟枪声")
        loadSounds()
        surface().performClick()
        assertTrue(texts().any { it.endsWith("试玩 99") })
        assertFalse(pool().wasResourcePlayed(R.raw.shot_deagle))
    }
}
