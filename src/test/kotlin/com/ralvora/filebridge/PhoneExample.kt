package com.ralvora.filebridge

import android.content.ContentResolver
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import java.io.File
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Android's part, played by Robolectric: the document picker browses a PC folder through the
 * provider, then the launcher opens MainActivity and its page posts a message.
 *   mvn -q test -Dtest=PhoneExample -Dpc.dir=<folder> -Dipc.message=<text>
 */
@RunWith(RobolectricTestRunner::class)
class PhoneExample {
  private val authority = PcBridgeDocumentsProvider.AUTHORITY

  @Test fun run() {
    val context = RuntimeEnvironment.getApplication()
    val folder = File(System.getProperty("pc.dir") ?: error("give the PC folder as -Dpc.dir=<folder>"))
    PcServerProcess(folder, UUID.randomUUID().toString()).use { pc ->
      pc.writePeer(context)
      Robolectric.setupContentProvider(PcBridgeDocumentsProvider::class.java)
      val resolver = context.contentResolver
      resolver.query(DocumentsContract.buildRootsUri(authority), null, null, null)!!.use {
        it.moveToFirst()
        println("${it.getString(it.getColumnIndexOrThrow(Root.COLUMN_TITLE))}: ${it.getString(it.getColumnIndexOrThrow(Root.COLUMN_SUMMARY))}")
      }
      walk(resolver, PcBridgeDocumentsProvider.ROOT_ID, "  ")
    }

    val (_, ipc) = launchMainActivity()
    ipc.postMessage(System.getProperty("ipc.message", "hello"))
    ShadowLog.getLogsForTag("Rust").forEach { println("Rust: ${it.msg}") }
  }

  private fun walk(resolver: ContentResolver, parentId: String, indent: String) {
    for ((id, name, mime, size) in documentRows(resolver, DocumentsContract.buildChildDocumentsUri(authority, parentId))) {
      val line = "$indent$name ($mime, $size bytes)"
      if (mime == Document.MIME_TYPE_DIR) {
        println(line)
        walk(resolver, id, "$indent  ")
      } else {
        println("$line: read ${readDocument(resolver, id).size} bytes")
      }
    }
  }
}
