package com.ralvora.filebridge

import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts MainActivity and lets its page load, as the WebView would; returns the webview and its "ipc" interface. */
fun launchMainActivity(): Pair<RustWebView, Ipc> {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RustWebView
  val shadow = shadowOf(webView)
  shadow.performSuccessfulPageLoadClientCallbacks()
  webView.loadUrl(shadow.lastLoadedUrl)
  shadowOf(Looper.getMainLooper()).idle()
  return webView to shadow.getJavascriptInterface("ipc") as Ipc
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun pageMessageReachesRustWithWebViewIdAndPageUrl() {
    val (webView, ipc) = launchMainActivity()
    ipc.postMessage(null)
    ipc.postMessage("hello")
    assertEquals(
      listOf("ipc webView=${webView.id} url=file:///android_asset/index.html message=hello"),
      ShadowLog.getLogsForTag("Rust").map { it.msg }
    )
  }
}
