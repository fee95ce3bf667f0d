/*
 * Holds the log, polling and launch helpers that both test files share, then tests MainActivity.
 * The tests cover analytics activation, the WebView's first page and its pause and resume, and the
 * choice between a pushed link and the game URL. They also check the ticker closed at destroy and
 * how the WebView and Chrome clients route links.
 */
package com.jaltevio.legend

import android.content.Intent
import android.os.Looper
import android.webkit.WebView

import com.yandex.metrica.YandexMetrica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

const val GAME = "https://www.friv.com/z/games/soldierlegend/game.html?Desktop-x-x-w-x-x-xx"

/**
 * Matches the whole message text in Robolectric's captured log, whatever the tag.
 */
fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

/**
 * Runs pending main-looper tasks and sleeps 20 ms, up to 500 times, which is about ten seconds,
 * and returns at the first true check; the final assertTrue only reports the failure.
 */
fun assertSoon(condition: () -> Boolean) {
    for (i in 1..500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(condition())
}

/**
 * setup() drives the activity through create, start and resume; a null intent means no pushed
 * link.
 */
fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.webView(): WebView = findViewById(R.id.webview)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startActivatesAnalyticsWithTheAppKeyAndTracksTheActivity() {
        launch()
        assertEquals(App.YANDEX_API_KEY, YandexMetrica.config?.apiKey)
        // The stub logs this line from the lifecycle callback it registers, so it shows that
        // auto-tracking was enabled.
        assertTrue(logged("resumed MainActivity"))
    }

    @Test
    fun opensTheGameWithJavaScriptAndPausesAndResumesIt() {
        val controller = launch()
        val webView = controller.get().webView()
        assertEquals(GAME, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
    }

    @Test
    fun opensAPushedWebLinkAndFallsBackToTheGameForAnyOther() {
        // An http link is loaded as given; the market link is not, and the game opens instead.
        for ((data, url) in listOf("http://example.com/" to "http://example.com/", "market://details" to GAME)) {
            assertEquals(url, shadowOf(launch(Intent().putExtra("data", data)).get().webView()).lastLoadedUrl)
        }
    }

    @Test
    fun logsThatTheInterstitialWasNotLoadedOnTheFirstTickAndStopsAtDestroy() {
        val controller = launch()
        assertSoon { logged("The interstitial wasn't loaded yet.") }
        assertTrue(controller.destroy().get().tickerChannel.isClosedForReceive)
    }

    @Test
    fun loadsWebLinksInThePageAndHandsOtherSchemesToTheSystem() {
        val activity = launch().get()
        val client = shadowOf(activity.webView()).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), "https://example.com/"))
        assertEquals("https://example.com/", shadowOf(activity.webView()).lastLoadedUrl)
        // A web link stays in the page, so no activity may be started.
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), "market://details"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://details", started.dataString)
        // Flags are compared exactly, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
    }

    @Test
    fun loadsAPopUpLinkInTheSameWebView() {
        val webView = launch().get().webView()
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/"))
        // resultMsg is null, so the link has to come from the hit-test result set above.
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null)
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
    }
}
