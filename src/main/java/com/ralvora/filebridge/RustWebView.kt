package com.ralvora.filebridge

import android.content.Context
import android.webkit.WebView

/** The app's WebView; JavaScript is on so that a page can reach the "ipc" interface. */
class RustWebView(context: Context) : WebView(context) {
  init {
    settings.javaScriptEnabled = true
  }
}
