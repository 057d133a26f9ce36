/*
 * Shows help content inside a WebView, picked by the "type" string extra. The web type loads the
 * help-center page, and the video type only logs a warning. A dot loader is shown before loading
 * and is hidden by the chrome client once progress reaches 100. The WebView client keeps web links
 * inside the view, hands other schemes to external apps and replaces a failed page with a
 * localized error message.
 */
package com.galvevik.vera.ui.activities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galvevik.vera.R
import com.galvevik.vera.core.models.Domain
import com.galvevik.vera.core.models.UserProfile
import com.galvevik.vera.ui.views.DotLoader
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.Ui

import java.util.Locale

class BrowserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_browser)
        Ui.setupToolBar(this, R.id.toolbar_subpage)
        Ui.setToolbarTitle(this, R.string.title_activity_help_center)

        val data = intent.extras
        // A missing key gives the empty default, which matches neither type, so the WebView is set
        // up but nothing loads and the loader stays visible.
        val type = data?.getString(KEY_TYPE,"")

        val loader  = findViewById<DotLoader>(R.id.browserLoader)
        loader.visibility = View.VISIBLE
        val browserView = createWebView()
        if(type == TYPE_WEB){
            setupViewHelpText(browserView)
        }else if(type == TPE_VIDEO){
            setupViewHelpVideo(browserView)
        }
    }

    private fun setupViewHelpText(browserView: WebView) {
        // The when yields null only for an empty address. Otherwise the address is used as is when
        // it parses as an absolute http or https URI, and it is rebuilt with query parameters when
        // it does not.
        val url = when ("https://www.helpdesk.example/assistance/nous-contacter".length) {
            0 -> null
            else -> {
                var appUri = Uri.parse("https://www.helpdesk.example/assistance/nous-contacter")
                val supportURI = appUri.isAbsolute && appUri.scheme?.startsWith("http") == true
                if (!supportURI) {
                    var uriBuilder = Uri.Builder()
                    val platform = Domain.getDomain(this).substring("https://".length)
                    uriBuilder.scheme("https")
                    uriBuilder.path("https://www.helpdesk.example/assistance/nous-contacter")
                    uriBuilder.appendQueryParameter("lang", Locale.getDefault().language)
                    uriBuilder.appendQueryParameter("platform", platform)
                    uriBuilder.appendQueryParameter("app","mobileapp")
                    val user = UserProfile.getCurrent()
                    // The cluster parameter is added only for a signed-in user.
                    user?.let { uriBuilder.appendQueryParameter("cluster", it.ent.clusterZone) }
                    appUri = uriBuilder.build()
                }
                appUri.toString()
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so both cases load the fixed text "error"
        // instead of a page.
        if(TextUtils.isEmpty(url)){
            browserView.loadUrl("error")
        }else{
            Logger.d("Load URL $url")
            browserView.loadUrl(url!!)
        }
    }

    private fun setupViewHelpVideo(browserView: WebView) {
        Logger.w("Should not happen. Reserved for a future usage")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        // JavaScript is switched on, and both clients are attached here before onCreate loads any
        // URL, so the first load already goes through them.
        val browser = findViewById<WebView>(R.id.browser)

        browser.settings.javaScriptEnabled = true
        browser.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A web link is reloaded in this same WebView through loadUrl; a mail, phone or
                // other link opens the app that handles it. Returning true cancels the default
                // handling of the request.
                if (url?.startsWith("http") == false) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        Logger.w("No app for $url")
                    }
                    return true
                }
                // A null url loads nothing but still returns true, so that request is dropped.
                url?.let { view?.loadUrl(it) }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // The page is replaced by the localized error text when the page itself fails to
                // load; a failed image, script or other part of it leaves the page shown.
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame != true) {
                    return
                }
                val text = view?.context?.getString(R.string.error_dialog_500)
                browser.loadDataWithBaseURL(
                    "",
                    "<html><body><center>$text</center></body></html>",
                    "text/html",
                    "utf-8",
                    ""
                )
            }
        }
        browser.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The loader is made visible only in onCreate, so once hidden here it stays hidden
                // during later navigation in the view.
                if (newProgress == 100) {
                    findViewById<DotLoader>(R.id.browserLoader).visibility = View.GONE
                }
            }
        }
        return browser
    }

    companion object {
        /**
         * Intent extra name and its two recognized values.
         */
        const val KEY_TYPE = "type"
        const val TYPE_WEB = "web"
        const val TPE_VIDEO = "video"
    }
}
