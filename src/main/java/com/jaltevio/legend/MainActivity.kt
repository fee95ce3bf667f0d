/*
 * Shows a web game in a WebView alongside a banner ad and an interstitial that is offered once a
 * minute. onCreate loads the banner and preloads the interstitial, which reloads itself after each
 * close. It then starts a ticker whose coroutine tries to show the interstitial on the main
 * thread. The start page is the notification's "data" extra when it is an http or https URL,
 * otherwise a fixed game page. The WebView pauses and resumes with the activity, and onDestroy
 * cancels the ticker to end its loop.
 */
package com.jaltevio.legend

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.time.LocalDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker

class MainActivity : AppCompatActivity() {

    lateinit var mAdView: AdView
    /**
     * Used by onCreate, the close listener and the ticker coroutine; it is assigned before the
     * ticker starts because the first tick fires at once.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var tickerChannel: ReceiveChannel<Unit>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)


        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "YOUR_AD_UNIT_ID"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // An interstitial can be shown only once per load, so reloading it on close keeps an ad
        // ready for a later tick.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        // Show the interstitial once a minute
        tickerChannel = ticker(delayMillis = 60_000, initialDelayMillis = 0)
        // The loop suspends on each receive and ends when onDestroy cancels the channel; with no
        // initial delay, the first tick usually arrives before the ad has loaded and only logs.
        GlobalScope.launch {
            for (event in tickerChannel) {
                Log.e("TAG", LocalDateTime.now().toString())

                // Showing the ad has to happen on the main thread, so each tick switches to
                // Dispatchers.Main.
                launch(Dispatchers.Main) {
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        Log.e("TAG", "The interstitial wasn't loaded yet.")
                    }
                }
            }
        }

        val data = intent?.getStringExtra("data")
        if(data != null && isWebUrl(data)) {
            findViewById<WebView>(R.id.webview).loadUrl(data)
        }else{
            findViewById<WebView>(R.id.webview).loadUrl("https://www.friv.com/z/games/soldierlegend/game.html?Desktop-x-x-w-x-x-xx")
        }
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Instead of creating a new window, the link under the last touch is loaded into
                // this same WebView; returning false reports that no window was created.
                view!!.loadUrl(view.getHitTestResult().getExtra())
                return false
            }
        }

        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // http and https links stay inside the WebView, and any other scheme is handed to the
            // system through ACTION_VIEW. Because true is returned in both cases, this method
            // decides every navigation.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url!!.startsWith("http")) {
                    Log.e("LOG_TAG", "shouldOverrideUrlLoading URL1: "+url+" ")
                    view?.loadUrl(url)

                } else {
                    val launchBrowser = Intent(Intent.ACTION_VIEW)
                    launchBrowser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    launchBrowser.setData(Uri.parse(url))
                    startActivity(launchBrowser)


                }
                return true
            }
        }

    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    override fun onPause() {
        // Pauses the WebView's extra processing, such as animations, while the activity is in the
        // background; onResume restarts it.
        findViewById<WebView>(R.id.webview).onPause()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // Closing the channel ends the for loop in the ticker coroutine; without this, the loop
        // would keep running after the activity is destroyed.
        tickerChannel.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        findViewById<WebView>(R.id.webview).onResume()
        super.onResume()
    }
}
