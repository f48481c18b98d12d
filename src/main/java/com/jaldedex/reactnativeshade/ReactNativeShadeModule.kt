/*
 * Prints a web page from React Native: print loads the URL in a hidden WebView and hands the
 * rendered page to the Android print framework, then settles the JavaScript promise with the
 * outcome. The WebView is built and driven on the UI thread. Printing starts either when the page
 * finishes loading or, with waitForWindowPrint, when page script calls window.print or
 * document.execCommand("print"), which are rerouted through the RNShade JavaScript interface.
 * printWebView wraps the WebView's own print adapter so that onFinish can look up the job by
 * printJobId and resolve with its completed state; the WebView is then detached and destroyed.
 */
package com.jaldedex.reactnativeshade

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJobId
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import java.net.MalformedURLException
import java.net.URL

class ReactNativeShadeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = NAME

  @ReactMethod
  fun print(options: ReadableMap, promise: Promise) {
    // A missing url, like a missing activity below, rejects with NAME as the error code; reject
    // returns Unit, so the method simply exits.
    val url = options.getString("url") ?: return promise.reject(NAME, "URL must be provided")

    try {
      // The URL is built only to validate the string; the object is discarded and the WebView
      // loads the original string.
      URL(url)
    } catch (e: MalformedURLException) {
      promise.reject(ERROR_CODE_URL, "Invalid URL: $url")
      return
    }

    val jobName = options.getString("jobName") ?: url
    var waitForWindowPrint = false

    // waitForWindowPrint stays false when the key is absent.
    if (options.hasKey("waitForWindowPrint")) {
      waitForWindowPrint = options.getBoolean("waitForWindowPrint")
    }

    val activity: Activity = currentActivity ?: return promise.reject(NAME, "currentActivity is null")

    // Assigned after printManager.print returns and read only inside the delayed onFinish
    // callback, so the lookup uses the id of the job this call created.
    lateinit var printJobId: PrintJobId

    fun printWebView(webView: WebView) {
      val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager

      val webViewPrintDocumentAdapter = webView.createPrintDocumentAdapter(jobName)

      // The anonymous adapter forwards layout and write to the WebView's adapter unchanged; it
      // exists to hook onFinish.
      val printJob = printManager.print(
        jobName,
        object : PrintDocumentAdapter() {
          override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback?,
            extras: Bundle?
          ) = webViewPrintDocumentAdapter.onLayout(
            oldAttributes,
            newAttributes,
            cancellationSignal,
            callback,
            extras
          )

          override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback?
          ) = webViewPrintDocumentAdapter.onWrite(pages, destination, cancellationSignal, callback)

          override fun onFinish() {
            super.onFinish()
            webViewPrintDocumentAdapter.onFinish()

            val localPrintManager = reactApplicationContext.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val handler = Handler(Looper.getMainLooper())

            // The lookup runs 100 ms later on the main looper. A job that is found but not
            // completed, for example one that was cancelled, resolves with completed false rather
            // than rejecting.
            handler.postDelayed({
              val printJob = localPrintManager.printJobs.find { it.id != null && it.id == printJobId }

              if (printJob == null) {
                promise.reject(ERROR_CODE_PRINT, "printJob not found")
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.destroy()
              } else {
                val result = Arguments.createMap()
                result.putBoolean("completed", printJob.isCompleted)

                promise.resolve(result)
              }
            }, 100)

            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
          }
        },
        PrintAttributes.Builder().build()
      )

      printJobId = printJob.id!!
    }

    UiThreadUtil.runOnUiThread {
      val webView = WebView(reactApplicationContext)

      webView.apply {
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        isScrollbarFadingEnabled = false
        // Zero size keeps the WebView attached to the activity's content view without taking
        // visible space.
        layoutParams = ViewGroup.LayoutParams(0, 0)
      }

      reactApplicationContext.currentActivity?.findViewById<ViewGroup>(android.R.id.content)?.addView(webView)

      webView.settings.userAgentString = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1"

      webView.webViewClient = object : WebViewClient() {
        override fun onReceivedHttpError(
          view: WebView?,
          request: WebResourceRequest?,
          errorResponse: WebResourceResponse?,
        ) {
          super.onReceivedHttpError(view, request, errorResponse)

          // Only an HTTP error on the main page fails the print; errors on sub-resources are
          // ignored.
          if (request != null && !request.isForMainFrame) return

          promise.reject(
            ERROR_CODE_WEBVIEW,
            "Request Error: HTTP ${errorResponse?.statusCode} ${request?.url}"
          )

          (webView.parent as? ViewGroup)?.removeView(webView)
          webView.destroy()
        }

        // Returning false makes every navigation load inside this WebView.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = false

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
          super.onPageStarted(view, url, favicon)

          // This check and the one in onPageFinished are opposites, so only one of the two paths
          // starts printing.
          if (!waitForWindowPrint) return

          // The overrides are installed at page start so that page scripts calling print reach the
          // native bridge; other execCommand names go to the saved original.
          webView.evaluateJavascript(
            """
            window.print = function() {
              RNShade.print();
            };

            const documentExecCommandNative = document.execCommand;

            document.execCommand = function(commandName, ...args) {
              switch (commandName) {
                case "print": {
                  RNShade.print();
                  return true;
                }
                default: {
                  return documentExecCommandNative(commandName, ...args);
                }
              }
            };
            """.trimIndent(),
            null
          )
        }

        override fun onPageFinished(view: WebView?, url: String?) {
          super.onPageFinished(view, url)

          if (waitForWindowPrint) return

          printWebView(webView)
        }
      }

      if (waitForWindowPrint) {
        webView.addJavascriptInterface(
          object {
            // Methods exposed through addJavascriptInterface are called off the UI thread, so
            // print posts printWebView back to that thread. The interface is registered only when
            // waitForWindowPrint is set.
            @JavascriptInterface
            @Suppress("unused")
            fun print() = UiThreadUtil.runOnUiThread { printWebView(webView) }
          },
          "RNShade"
        )
      }

      webView.loadUrl(url)
    }
  }

  /**
   * NAME is the module name JavaScript sees; the ERROR_CODE values tag URL, WebView and print-job
   * rejections.
   */
  companion object {
    const val NAME = "ReactNativeShade"

    const val ERROR_CODE_PRINT = "error.print"
    const val ERROR_CODE_URL = "error.url"
    const val ERROR_CODE_WEBVIEW = "error.webview"
  }
}
