package dev.evnonix.game

import android.widget.TextClock
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun homeShowsLogoAndCardsWithTheEffectLockedForANewPlayer() {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val on = activity.shown()
        assertTrue(on.any { it is TextView && it.text == "piupiupiu" })
        assertEquals(listOf("模拟枪声", "特效音频，会员解锁"), on.filterIsInstance<ModeCard>().map { it.contentDescription })
    }

    @Test
    @Config(qualifiers = "watch")
    fun watchHomeShowsTheClockAndStacksTheCards() {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val on = activity.shown()
        assertTrue(on.any { it is TextClock })
        val (gun, effect) = on.filterIsInstance<ModeCard>()
        assertEquals(gun.left, effect.left)
        assertTrue(effect.top > gun.bottom)
    }
}
