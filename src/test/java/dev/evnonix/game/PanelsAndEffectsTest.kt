package dev.evnonix.game

import dev.evnonix.game.membership.License
import dev.evnonix.game.membership.Membership
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PanelsAndEffectsTest {
    private val controller = Robolectric.buildActivity(GameActivity::class.java).setup()
    private val activity get() = controller.get()

    private fun texts() = activity.texts()
    private fun named(name: String) = activity.named(name)
    private fun tap(name: String) = activity.tap(name)

    /** Waits for the membership panel's request thread, then runs what it posts back. */
    private fun settle() { repeat(50) { Thread.sleep(20); idle() } }

    @Test
    fun backClosesThePanelThenLeavesTheDeckThenFinishes() {
        tap("模拟枪声")
        tap("设置")
        activity.onBackPressed()
        assertTrue(texts().contains("沙漠之鹰"))
        activity.onBackPressed()
        assertTrue(named("模拟枪声").isShown)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEmptyActivationCodeIsRefusedAndThePlayerStaysANonMember() {
        tap("设置")
        tap("会员中心")
        tap("激活或恢复会员")
        settle()
        assertTrue(texts().toString(), texts().any { it.startsWith("无法") || it.startsWith("请检查") })
        assertFalse(activity.membership.member)
    }

    @Test
    @Config(qualifiers = "watch")
    fun aWatchPairingRequestEndsInTheErrorMessage() {
        tap("设置")
        tap("会员中心")
        tap("获取配对码")
        settle()
        assertTrue(texts().toString(), texts().any { it.startsWith("无法") || it.startsWith("连接失败") })
    }

    @Test
    fun theEffectDeckIsLockedForANonMember() {
        tap("特效音频")
        assertTrue(texts().contains("解锁 · ¥5.90"))
    }

    /** Only a test can make a member: it sets the verified licence itself. */
    private fun makeMember(game: GameActivity) =
        Membership::class.java.getDeclaredField("current").apply { isAccessible = true }.set(game.membership, License("t", "id", 0))

    @Test
    fun aMemberTapsAnEffectAndTheArrowsSwitchIt() {
        makeMember(activity)
        tap("特效音频")
        activity.loadSounds()
        assertTrue(texts().contains("星光变装"))
        activity.shown().first { it.contentDescription == "星光变装，点按播放" }.performClick()
        assertTrue(activity.soundPool().wasResourcePlayed(R.raw.fx_star))
        tap("下一段音效")
        assertTrue(texts().contains("卡美卡美炮"))
        val again = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        makeMember(again)
        again.tap("特效音频")
        assertTrue(again.texts().contains("卡美卡美炮"))
    }
}
