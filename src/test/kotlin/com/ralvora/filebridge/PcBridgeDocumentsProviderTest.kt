package com.ralvora.filebridge

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private const val AUTHORITY = PcBridgeDocumentsProvider.AUTHORITY

@RunWith(RobolectricTestRunner::class)
class PcBridgeDocumentsProviderTest {
  companion object {
    private lateinit var pc: PcServerProcess

    @BeforeClass @JvmStatic fun startPc() {
      val folder = Files.createTempDirectory("pc").toFile()
      File(folder, "a.txt").writeText("hello")
      File(folder, "sub").mkdir()
      File(folder, "sub/photo.png").writeBytes(ByteArray(3))
      pc = PcServerProcess(folder, "secret")
    }

    @AfterClass @JvmStatic fun stopPc() = pc.close()
  }

  private val context = RuntimeEnvironment.getApplication()
  private val resolver: ContentResolver = context.contentResolver

  private fun startProvider() {
    pc.writePeer(context)
    Robolectric.setupContentProvider(PcBridgeDocumentsProvider::class.java)
  }

  private fun rows(uri: Uri) = documentRows(resolver, uri)

  private fun children(parentId: String) = rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId))

  private fun read(docId: String) = readDocument(resolver, docId).decodeToString()

  @Test fun rootSummaryShowsPeerUrlOnceConfigured() {
    Robolectric.setupContentProvider(PcBridgeDocumentsProvider::class.java)
    val summary = {
      resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null)!!.use {
        it.moveToFirst()
        it.getString(it.getColumnIndexOrThrow(Root.COLUMN_SUMMARY))
      }
    }
    assertEquals("PC 연결 필요", summary())
    pc.writePeer(context)
    assertEquals(pc.url, summary())
  }

  @Test fun rootAndSubfolderListTheirDocumentsAndAWrongTokenNothing() {
    startProvider()
    val root = children(PcBridgeDocumentsProvider.ROOT_ID)
    assertEquals(listOf(listOf("a.txt", "text/plain", "5"), listOf("sub", Document.MIME_TYPE_DIR, "0")), root.map { it.drop(1) })
    assertEquals(listOf(listOf("photo.png", "image/png", "3")), children(root[1][0]).map { it.drop(1) })
    pc.writePeer(context, token = "wrong")
    assertEquals(emptyList<List<String>>(), children(PcBridgeDocumentsProvider.ROOT_ID))
  }

  @Test fun queryDocumentAnswersFromAListedId() {
    startProvider()
    val listed = children(PcBridgeDocumentsProvider.ROOT_ID)[0]
    assertEquals(listOf(listed), rows(DocumentsContract.buildDocumentUri(AUTHORITY, listed[0])))
  }

  @Test fun filesOpenWithTheirBytesEvenWithAOneLetterNameAndAMissingOneThrows() {
    startProvider()
    assertEquals("hello", read(children(PcBridgeDocumentsProvider.ROOT_ID)[0][0]))
    assertThrows(FileNotFoundException::class.java) { read("pc:gone.txt||0||1||gone.txt") }
  }

  @Test fun documentsUnderATreeAreItsChildrenAndThoseOfASiblingFolderAreNot() {
    startProvider()
    val sub = children(PcBridgeDocumentsProvider.ROOT_ID)[1][0]
    val rootTree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, PcBridgeDocumentsProvider.ROOT_ID)
    val photo = rows(DocumentsContract.buildChildDocumentsUriUsingTree(rootTree, sub)).single()
    assertEquals("photo.png", photo[1])
    val subTree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, sub)
    assertEquals(listOf(photo), rows(DocumentsContract.buildDocumentUriUsingTree(subTree, photo[0])))
    assertThrows(SecurityException::class.java) {
      rows(DocumentsContract.buildDocumentUriUsingTree(subTree, "pc:sub2/x.txt||0||1||x.txt"))
    }
  }
}
