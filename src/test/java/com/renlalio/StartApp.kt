package com.renlalio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.activity.HomeActivity
import com.renlalio.mybase.SplashActivity
import com.renlalio.support.StubServer
import com.renlalio.support.idleFor
import com.renlalio.support.idleUntil
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`): runs the stand-in server, launches the
 * manifest's launcher SplashActivity, accepts the agreement, lands on HomeActivity, prints what the screen
 * shows and saves target/home.png. Not a test of its own (its name keeps it out of the suite).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        /** Before the Application starts, so its first requests already go to the stand-in. */
        @BeforeClass
        @JvmStatic
        fun server() {
            println("stand-in server: ${StubServer.url}")
        }
    }

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.agreementAgree).performClick()
        idleFor(1600)
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity)
            .setup().get()
        idleUntil { PagerEnum.freeuse_page.getAdConfig() != null }
        idleFor(500)
        ShadowLog.getLogs().filter { it.tag in setOf("请求", "响应", "广告配置", "更新用户信息") }
            .forEach { println("log ${it.tag}: ${it.msg}") }
        println("screen: ${home.javaClass.name}")
        val root = home.window.decorView
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/home.png")
    }
}
