package com.ralvora.filebridge

import android.app.Activity
import android.os.Bundle
import android.view.View

/** Shows the app's page in a RustWebView whose messages reach the native core through Ipc. */
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = RustWebView(this)
    webView.id = View.generateViewId()
    val client = RustWebViewClient()
    webView.webViewClient = client
    webView.addJavascriptInterface(Ipc(webView, client), "ipc")
    setContentView(webView)
    webView.loadUrl("file:///android_asset/index.html")
  }
}
