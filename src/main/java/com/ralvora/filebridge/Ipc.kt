/*
 * Lets page JavaScript post a message, forwarded with the view's id and current URL to Rust.ipc.
 */
package com.ralvora.filebridge

import android.webkit.JavascriptInterface

class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    if (message != null) {
      Rust.ipc(webView.id, webViewClient.currentUrl, message)
    }
  }
}
