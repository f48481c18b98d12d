package com.jaldedex.mobile.share

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.jaldedex.mobile.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_share)

    // Any other action, or a missing intent, falls through to the final finish without starting
    // anything.
    when (intent?.action) {
      Intent.ACTION_SEND -> {
        if (intent?.type == "text/plain") {
          val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
          // Missing or empty text ends the activity here, and the return keeps finish from being
          // called a second time below.
          if (!sharedText.isNullOrEmpty()) {
            // Uri.encode escapes reserved characters, so text such as "a&b c" becomes "a%26b%20c"
            // and cannot break into extra query parameters.
            val encodedText = Uri.encode(sharedText)
            val deepLink = "jaldedex://navigate/quick-add?content=$encodedText"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
          } else {
            finish()
            return
          }
        } else if (intent?.type?.startsWith("image/") == true ||
            intent?.type?.startsWith("video/") == true ||
            intent?.type?.startsWith("audio/") == true ||
            intent?.type?.startsWith("application/") == true ||
            intent?.type == "*/*") {

          // Only the single EXTRA_STREAM URI is read, and a null stream launches nothing.
          val fileUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
          if (fileUri != null) {
            val localFileUri = saveFileFromUri(fileUri)

            localFileUri?.let { uri ->
              val fileName = getFileName(fileUri)
              val fileSize = getFileSize(fileUri)
              val mimeType = intent.type ?: "application/octet-stream"
              val encodedLocalUri = Uri.encode(uri.toString())
              val deepLink =
                  "jaldedex://navigate/shared-file?uri=$encodedLocalUri&filename=${Uri.encode(fileName)}&mimeType=${Uri.encode(mimeType)}&fileSize=$fileSize"
              startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
            }
          }
        }
      }
    }

    finish()
  }

  private fun saveFileFromUri(uri: Uri): Uri? {
    return try {
      val contentResolver = applicationContext.contentResolver
      val fileName = getFileName(uri) ?: "shared_${System.currentTimeMillis()}"

      // Keep only the last name component so a provided name cannot leave filesDir
      val file = File(filesDir, File(fileName).name)

      val inputStream = contentResolver.openInputStream(uri)
      // copyTo runs only on a non-null stream, so a null stream still leaves an empty file behind.
      inputStream.use { input -> FileOutputStream(file).use { output -> input?.copyTo(output) } }

      Log.d("SaveFile", "File saved to: ${file.absolutePath}")
      Uri.fromFile(file)
    } catch (e: IOException) {
      Log.e("SaveFile", "Error saving file", e)
      null
    }
  }

  private fun getFileName(uri: Uri): String {
    var result = "shared_file"
    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (nameIndex != -1) {
          result = cursor.getString(nameIndex) ?: "shared_file"
        }
      }
    }
    // A provider name that is literally "shared_file" also falls back to the path segment.
    if (result == "shared_file") {
      result = uri.lastPathSegment ?: "shared_file"
    }
    return result
  }

  /**
   * Returns 0 when the query gives no cursor, no row or no SIZE column.
   */
  private fun getFileSize(uri: Uri): Long {
    var size = 0L
    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (sizeIndex != -1) {
          size = cursor.getLong(sizeIndex)
        }
      }
    }
    return size
  }
}
