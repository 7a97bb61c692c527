/*
 * Hosts a full-screen WebView that loads one URL passed as an intent extra. The companion helpers
 * build that URL for several policy pages, using the same query parameters and changing only
 * content_type, and then start the activity themselves. onCreate creates the WebView, starts the
 * load and then applies the settings. Those settings include a client that hands custom and
 * payment schemes to other apps, loads http(s) links in place, drops all other schemes and cancels
 * every TLS certificate error.
 */
package com.renlalio.baselibrary.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.BaseConstant

class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val URL_KEY = "url_key"

        /**
         * Returns the intent without starting it, so the caller decides how to launch it.
         */
        fun getIntent(context: Context, url: String): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(URL_KEY, url)
            }
        }

        fun gotoUserAgreement(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                // content_type tells the server which document to show. The app label, package
                // name, channel, company name and email are appended as plain strings, with no
                // encoding step.
                putExtra(
                    URL_KEY,
                    "https://docs.example/privacy_policy/aaa_android/main_entrance.html?content_type=ua&app_name="
                        + context.packageManager.getApplicationLabel(context.applicationInfo) + "&pack_name="
                        + context.packageName + "&channel=" + BaseConstant.channel
                        + "&companyName=" + BaseConstant.companyName + "&email=support@mail.example"
                )
            }
            // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK
            // because there is no calling task. An Activity context launches without the flag.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Same as gotoUserAgreement except that content_type is pp.
         */
        fun gotoPrivacyPolicy(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(
                    URL_KEY,
                    "https://docs.example/privacy_policy/aaa_android/main_entrance.html?content_type=pp&app_name="
                        + context.packageManager.getApplicationLabel(context.applicationInfo) + "&pack_name="
                        + context.packageName + "&channel=" + BaseConstant.channel
                        + "&companyName=" + BaseConstant.companyName + "&email=support@mail.example"
                )
            }
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Same as gotoUserAgreement except that content_type is sdk.
         */
        fun gotoSDKList(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(
                    URL_KEY,
                    "https://docs.example/privacy_policy/aaa_android/main_entrance.html?content_type=sdk&app_name="
                        + context.packageManager.getApplicationLabel(context.applicationInfo) + "&pack_name="
                        + context.packageName + "&channel=" + BaseConstant.channel
                        + "&companyName=" + BaseConstant.companyName + "&email=support@mail.example"
                )
            }
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Same as gotoUserAgreement except that content_type is collectInfo.
         */
        fun gotoUserInfoList(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(
                    URL_KEY,
                    "https://docs.example/privacy_policy/aaa_android/main_entrance.html?content_type=collectInfo&app_name="
                        + context.packageManager.getApplicationLabel(context.applicationInfo) + "&pack_name="
                        + context.packageName + "&channel=" + BaseConstant.channel
                        + "&companyName=" + BaseConstant.companyName + "&email=support@mail.example"
                )
            }
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Same as gotoUserAgreement except that content_type is pay_protocol.
         */
        fun gotoPayProtocol(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(
                    URL_KEY,
                    "https://docs.example/privacy_policy/aaa_android/main_entrance.html?content_type=pay_protocol&app_name="
                        + context.packageManager.getApplicationLabel(context.applicationInfo) + "&pack_name="
                        + context.packageName + "&channel=" + BaseConstant.channel
                        + "&companyName=" + BaseConstant.companyName + "&email=support@mail.example"
                )
            }
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // A null intent or a missing extra skips loading and leaves the WebView blank.
        intent?.getStringExtra(URL_KEY)?.let {
            webView.loadUrl(it)
        }
        initSettings(webView)
    }

    private fun initSettings(webView: WebView) {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // A wide viewport combined with overview mode scales pages that are wider than the screen
        // down to fit.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // mixedContentMode exists only from Lollipop. NEVER_ALLOW blocks http subresources on
        // https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.allowFileAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.setGeolocationEnabled(true)
        webView.webViewClient = object : WebViewClient() {
            // Returning true means the app has taken the URL and the WebView must not load it.
            // Returning false lets the WebView load it itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                when {
                    // The dyhelper scheme goes to whichever app registers it. If none does, the
                    // exception is only printed and the current page stays.
                    url.startsWith("dyhelper://") -> {
                        try {
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                    // The second prefix also covers the first, so any URL starting with alipay
                    // goes to an external app. If the launch throws, a dialog offers to open the
                    // download page instead.
                    url.startsWith("alipays:") || url.startsWith("alipay") -> {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            AlertDialog.Builder(this@WebViewActivity)
                                .setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装") { _, _ ->
                                    val alipayUrl = Uri.parse("https://d.alipay.com")
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            alipayUrl
                                        )
                                    )
                                }.setNegativeButton("取消", null).show()
                        }
                        return true
                    }
                    // The http prefix already matches https, so both load inside this WebView.
                    url.startsWith("http") || url.startsWith("https") -> {
                        return false
                    }
                    else -> {
                        // Every other scheme, for example tel: or intent:, is consumed and
                        // ignored.
                        return true
                    }
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                // cancel() stops the load on every certificate error rather than proceeding.
                handler.cancel()
            }
        }
        // Downloads are handed to another app through ACTION_VIEW instead of being fetched here.
        // The handler skips this once the activity is finishing.
        webView.setDownloadListener { url, _, _, _, _ ->
            if (isFinishing) return@setDownloadListener
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }


    private fun startAlipayActivity(url: String) {
        try {
            // URI_INTENT_SCHEME parses an intent: URI into a full Intent. Adding
            // CATEGORY_BROWSABLE and clearing the component limit it to activities that accept
            // browsable links, rather than any component the URI names.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            startActivity(intent)
            // The activity closes only after a successful launch. A failure just prints the stack
            // trace.
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
