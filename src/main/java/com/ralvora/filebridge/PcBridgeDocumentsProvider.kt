/*
 * Serves a remote PC's folders and files to the Storage Access Framework over HTTP, using a base
 * URL and an optional bearer token held in peerUrl and peerToken. loadPeerConfig rereads those two
 * fields at the start of onCreate, queryRoots, queryChildDocuments and openDocument. An empty
 * peerUrl makes listing return no rows and opening fail. makeDocId packs each listed entry's path,
 * folder flag, size and name into its document id, so queryDocument and openDocument recover them
 * through parseDocId without asking the PC again. There is one fixed root, and every document row
 * carries flags 0, so nothing is offered as writable or deletable.
 */
package com.ralvora.filebridge

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * PC의 파일시스템을 SAF(Storage Access Framework) 문서로 제공하는 Provider
 * 
 * 동작 흐름:
 * 1. peer.json 파일에서 PC URL과 토큰을 읽음
 * 2. "내 PC" 루트를 제공
 * 3. 파일/폴더를 탐색하면 PC API를 통해 파일 정보 조회
 * 4. 파일을 열면 캐시 폴더의 임시 파일로 내려받은 후
 *    읽기 전용 ParcelFileDescriptor로 반환함.
 */
class PcBridgeDocumentsProvider : DocumentsProvider() {

    companion object {
        private const val TAG = "EumPcSAF"
        const val AUTHORITY = "com.ralvora.filebridge.documents"
        const val ROOT_ID = "pc_root"
    }

    /**
     * An empty string means not configured. A later load that finds no usable file leaves the
     * previous values in place.
     */
    private var peerUrl: String = ""
    private var peerToken: String = ""

    override fun onCreate(): Boolean {
        loadPeerConfig()
        return true
    }

    /**
     * Checks the three locations in order and stops at the first file whose url is non-empty. A
     * file with an empty url still overwrites both fields before the next location is tried.
     * Malformed JSON throws, so the remaining locations are skipped.
     */
    private fun loadPeerConfig() {
        try {
            val ctx = context ?: return
            // peer.json 파일 위치 탐색
            val locationsToCheck = listOf(
                File(ctx.filesDir, "peer.json"),
                File(ctx.filesDir.parentFile, "peer.json"),
                File(ctx.filesDir.parentFile, "files/peer.json")
            )

            for (f in locationsToCheck) {
                if (f.exists()) {
                    val content = f.readText()
                    val obj = JSONObject(content)
                    peerUrl = obj.optString("url", "").trimEnd('/')
                    peerToken = obj.optString("token", "")
                    if (peerUrl.isNotEmpty()) {
                        Log.i(TAG, "PC 설정 로드 성공: $peerUrl")
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "PC 설정 로드 실패: ${e.message}")
        }
    }

    override fun queryRoots(projection: Array<String>?): Cursor {
        loadPeerConfig() // 최신화를 위해 매번 확인
        val result = MatrixCursor(projection ?: arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_AVAILABLE_BYTES
        ))

        val row = result.newRow()
        row.add(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT_ID)
        // This flag is what lets the system ask isChildDocument about documents under this root.
        row.add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD)
        row.add(DocumentsContract.Root.COLUMN_TITLE, "내 PC (이음 브리지)")
        row.add(DocumentsContract.Root.COLUMN_SUMMARY, if (peerUrl.isNotEmpty()) peerUrl else "PC 연결 필요")
        row.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, ROOT_ID)
        row.add(DocumentsContract.Root.COLUMN_ICON, android.R.drawable.stat_sys_upload_done)
        // The L suffix keeps the arithmetic in Long: 500 × 1024³ = 536870912000, which would
        // overflow an Int.
        row.add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, 500L * 1024 * 1024 * 1024) // 500GB 가상 가용 공간
        return result
    }

    /**
     * Makes no network call: the root is answered from constants, and any other document from the
     * metadata packed into its id.
     */
    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val result = MatrixCursor(projection ?: arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
        ))

        if (documentId == ROOT_ID) {
            val row = result.newRow()
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, ROOT_ID)
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, "내 PC")
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR)
            row.add(DocumentsContract.Document.COLUMN_FLAGS, 0)
            row.add(DocumentsContract.Document.COLUMN_SIZE, 0)
        } else {
            val (_, isDir, size, name) = parseDocId(documentId)
            val row = result.newRow()
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId)
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name)
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, if (isDir) DocumentsContract.Document.MIME_TYPE_DIR else getMime(name))
            row.add(DocumentsContract.Document.COLUMN_FLAGS, 0)
            row.add(DocumentsContract.Document.COLUMN_SIZE, size)
        }
        return result
    }

    /**
     * Carries the four fields that makeDocId packs into a document id.
     */
    private data class DocMeta(val path: String, val isDir: Boolean, val size: Long, val name: String)

    /**
     * Strips "pc:" and splits on "||", using only the first four pieces. For example,
     * "pc:C:\a\b.txt||0||120||b.txt" gives path C:\a\b.txt, a file, size 120 and name b.txt. A
     * size that is not a number becomes 0.
     */
    private fun parseDocId(docId: String): DocMeta {
        val clean = docId.removePrefix("pc:")
        val parts = clean.split("||")
        if (parts.size >= 4) {
            return DocMeta(parts[0], parts[1] == "1", parts[2].toLongOrNull() ?: 0L, parts[3])
        }
        // 폴백 포맷 지원 (단순 경로인 경우)
        val name = clean.substringAfterLast('\\').substringAfterLast('/')
        /**
         * With fewer than four pieces, the whole id is the path, and the name is whatever follows
         * the last slash or backslash. It counts as a folder if the name ends in ":" (as with
         * "D:") or has no dot, so "docs/readme" is treated as a folder.
         */
        return DocMeta(clean, name.endsWith(":") || !name.contains("."), 0L, if (name.isNotEmpty()) name else clean)
    }

    /**
     * This is the inverse of parseDocId's four-piece format.
     */
    private fun makeDocId(path: String, isDir: Boolean, size: Long, name: String): String {
        // 경로, 폴더 여부, 크기, 이름을 || 로 구분
        return "pc:$path||${if (isDir) "1" else "0"}||$size||$name"
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor {
        loadPeerConfig()
        val result = MatrixCursor(projection ?: arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
        ))

        // The root maps to an empty path, sent as "path=".
        val reqPath = if (parentDocumentId == ROOT_ID) "" else {
            parseDocId(parentDocumentId).path
        }

        // Without a PC address no request is made and the cursor stays empty.
        if (peerUrl.isEmpty()) {
            return result
        }

        var conn: HttpURLConnection? = null
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and "/" becomes "%2F".
            val encodedPath = URLEncoder.encode(reqPath, "UTF-8")
            val url = URL("$peerUrl/api/list?path=$encodedPath")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 7000
            if (peerToken.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $peerToken")
            }
            conn.requestMethod = "GET"

            // A non-2xx status returns an empty cursor without logging.
            if (conn.responseCode in 200..299) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(text)
                val entriesArr = obj.optJSONArray("entries")
                if (entriesArr != null) {
                    for (i in 0 until entriesArr.length()) {
                        val e = entriesArr.getJSONObject(i)
                        // A missing name, path or is_dir throws. The catch below then returns the
                        // rows already added, so the listing is cut short.
                        val name = e.getString("name")
                        val path = e.getString("path")
                        val isDir = e.getBoolean("is_dir")
                        val size = e.optLong("size", 0L)

                        // Packing the metadata here is what lets queryDocument and openDocument
                        // work from the id alone.
                        val docId = makeDocId(path, isDir, size, name)
                        val row = result.newRow()
                        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, docId)
                        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name)
                        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, if (isDir) DocumentsContract.Document.MIME_TYPE_DIR else getMime(name))
                        row.add(DocumentsContract.Document.COLUMN_FLAGS, 0)
                        row.add(DocumentsContract.Document.COLUMN_SIZE, size)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "queryChildDocuments 에러: ${e.message}")
        } finally {
            conn?.disconnect()
        }
        return result
    }

    /**
     * The mode and signal are not consulted: the whole body is downloaded before returning, and
     * the descriptor is always read-only.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        loadPeerConfig()
        if (documentId == ROOT_ID) {
            throw FileNotFoundException("루트는 열 수 없습니다")
        }
        val (path, _, _, name) = parseDocId(documentId)
        if (peerUrl.isEmpty()) {
            throw FileNotFoundException("PC 연결 주소가 없습니다")
        }

        var conn: HttpURLConnection? = null
        var outFile: File? = null
        try {
            val encodedPath = URLEncoder.encode(path, "UTF-8")
            val url = URL("$peerUrl/api/file?path=$encodedPath")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 30000
            if (peerToken.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $peerToken")
            }
            conn.requestMethod = "GET"

            // This exception is caught below and rethrown with the download-failure message.
            if (conn.responseCode !in 200..299) {
                throw FileNotFoundException("PC 응답 실패: ${conn.responseCode}")
            }

            // The suffix and prefix keep only letters and digits. "my file.tar.gz" gives prefix
            // "myfiletar" and suffix "gz". A name with no dot gives suffix "tmp" and the whole
            // name as the prefix.
            val rawSuffix = name.substringAfterLast('.', "tmp").filter { it.isLetterOrDigit() }
            val suffix = if (rawSuffix.isEmpty()) "tmp" else rawSuffix
            val prefix = name.substringBeforeLast('.').filter { it.isLetterOrDigit() }
            val safePrefix = if (prefix.isEmpty()) "eum" else prefix

            val ctx = context ?: throw FileNotFoundException("컨텍스트 없음")
            val cacheDir = File(ctx.cacheDir, "pc_attachments")
            // If mkdirs fails, createTempFile throws and the catch turns it into
            // FileNotFoundException.
            cacheDir.mkdirs()
            // createTempFile adds a unique part, so two opens of the same name never share a file.
            // It wants a prefix of 3 or more characters: "a.txt" gives "a__".
            outFile = File.createTempFile("${safePrefix}_".padEnd(3, '_'), ".${suffix}", cacheDir)

            conn.inputStream.use { inS ->
                FileOutputStream(outFile).use { outS ->
                    inS.copyTo(outS)
                }
            }

            return ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: Exception) {
            // Every failure, including the status check above, reaches the caller as
            // FileNotFoundException.
            Log.e(TAG, "openDocument 실패: ${e.message}", e)
            throw FileNotFoundException("PC 파일 다운로드 실패: ${e.message}")
        } finally {
            // The finally block runs after the return as well, so the descriptor is opened before
            // the name is deleted.
            conn?.disconnect()
            // The open descriptor keeps the copy readable once its name is gone.
            outFile?.delete()
        }
    }

    /**
     * Lower-cases the extension, so "Photo.JPG" looks up "jpg". The table below is used only when
     * MimeTypeMap has no entry. A name with no dot has an empty extension.
     */
    private fun getMime(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        val mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        return mt ?: when (ext) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "pdf" -> "application/pdf"
            "txt", "log", "md", "rs", "kt", "py", "json", "java" -> "text/plain"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        // Every document lies under the PC root; otherwise the child's path starts with the folder's
        // path and a separator, so "sub2/x" is not under "sub".
        val parentPath = parseDocId(parentDocumentId).path.trimEnd('/', '\\')
        // Trailing separators are trimmed from the parent path: "C:\Users\" becomes "C:\Users",
        // which then matches "C:\Users\x". A path equal to the parent's path is not counted as its
        // child.
        val path = parseDocId(documentId).path
        return parentDocumentId == ROOT_ID || path.startsWith("$parentPath/") || path.startsWith("$parentPath\\")
    }
}
