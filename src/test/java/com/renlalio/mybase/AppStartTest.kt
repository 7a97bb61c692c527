package com.renlalio.mybase

import android.view.View
import com.renlalio.baselibrary.R as BaseR
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.location.activity.HomeActivity
import com.renlalio.support.StubServer
import com.renlalio.support.idleFor
import com.renlalio.support.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            StubServer.url
        }
    }

    @Test
    fun acceptingTheAgreementOpensHomeAfterTheDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(BaseR.id.agreementAgree).performClick()
        assertTrue(AgreementDialog.getIsAgreement(RuntimeEnvironment.getApplication()))
        idleFor(1000)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleFor(600)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // the ad config came back from the server and was stored
        idleUntil { PagerEnum.freeuse_page.getAdConfig() != null }
        assertFalse(PagerEnum.getFreeuseSwitch())
    }

    @Test
    fun decliningLeavesWithoutOpeningAnything() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(BaseR.id.agreementDisagree).performClick()
        idleFor(2000)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(AgreementDialog.getIsAgreement(RuntimeEnvironment.getApplication()))
    }
}
