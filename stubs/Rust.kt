// Stand-in for the app's native Rust core (a JNI library that can't be had here).
// It takes each page message that Ipc hands on and writes it to the Android log, tag "Rust".
package com.ralvora.filebridge

import android.util.Log

object Rust {
  fun ipc(webViewId: Int, url: String, message: String) {
    Log.i("Rust", "ipc webView=$webViewId url=$url message=$message")
  }
}
