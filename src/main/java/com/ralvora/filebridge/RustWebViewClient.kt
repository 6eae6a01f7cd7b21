package com.ralvora.filebridge

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the URL of the page being shown, so that each ipc message carries it. */
class RustWebViewClient : WebViewClient() {
  var currentUrl: String = "about:blank"

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    currentUrl = url
    super.onPageStarted(view, url, favicon)
  }
}
