/*
 * Tests the share target that other apps send to. Each test launches ShareActivity through
 * Robolectric with an ACTION_SEND intent, then reads the activity it started and checks the
 * jaldedex navigate link's path and query parameters. Every case also expects the share activity
 * to be finishing. The file case first clears FileProvider's cached roots and registers the shared
 * content stream, so the copy into filesDir can be read back.
 */
package com.jaldedex.mobile.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.jaldedex.mobile.TestHost
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Launches the share target with the intent another app shares through; returns it and what it opened. */
    private fun share(intent: Intent): Pair<ShareActivity, Intent?> {
        // setup() runs create, start and resume, so the intent has been handled before the started
        // activity is read; nextStartedActivity removes it from the queue and is null when nothing
        // was started.
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun sharedTextOpensQuickAddWithTheWholeText() {
        // The text holds '&', '=' and '#', which would split or cut a query built by hand, so
        // getting it back whole shows the value was encoded.
        val text = "Buy milk & eggs = 2 #home"
        val (activity, opened) = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("jaldedex://navigate/quick-add", opened.data.toString().substringBefore('?'))
        assertEquals(text, opened.data!!.getQueryParameter("content"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharedFileIsCopiedIntoTheAppAndOpensSharedFile() {
        // Roots are cached statically from an earlier test's data directory; without clearing them
        // getUriForFile would resolve this cache dir against the wrong root.
        TestHost.forgetFileProviderRoots()
        val source = File(app.cacheDir, "image_cache/Q3 report.pdf").apply { parentFile!!.mkdirs(); writeText("quarterly numbers") }
        val stream = FileProvider.getUriForFile(app, "com.jaldedex.mobile.provider", source)
        // The provider answers the name and size; its stream is handed over directly, since closing
        // a ParcelFileDescriptor needs java.io opened to Robolectric on this JDK.
        shadowOf(app.contentResolver).registerInputStream(stream, source.inputStream())
        val (activity, opened) = share(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, stream))

        // The copy keeps the shared file's name, space included, directly under filesDir.
        val copy = File(app.filesDir, "Q3 report.pdf")
        assertEquals("quarterly numbers", copy.readText())
        val link = opened!!.data!!
        assertEquals("jaldedex://navigate/shared-file", link.toString().substringBefore('?'))
        assertEquals(Uri.fromFile(copy).toString(), link.getQueryParameter("uri"))
        assertEquals("Q3 report.pdf", link.getQueryParameter("filename"))
        assertEquals("application/pdf", link.getQueryParameter("mimeType"))
        // fileSize is the copy's byte length as a decimal string: 17 for "quarterly numbers".
        assertEquals(copy.length().toString(), link.getQueryParameter("fileSize"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyTextOrAMissingFileJustFinishes() {
        for (intent in listOf(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ""),
            Intent(Intent.ACTION_SEND).setType("image/png"),
        )) {
            val (activity, opened) = share(intent)
            // The MIME type is the failure message, naming which case failed; the png intent
            // carries no EXTRA_STREAM at all.
            assertNull(intent.type, opened)
            assertTrue(intent.type, activity.isFinishing)
        }
    }
}
