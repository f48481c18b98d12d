/*
 * Sends GraphQL POST requests to an API base URL stored in React Native AsyncStorage,
 * authenticating with the WebView cookies saved for that URL. The constructor resolves the URL
 * once and fills a shared header builder with the cookie and fixed client headers, which every
 * getRequest call then reuses. Construction throws when no cookie exists, so callers can check
 * isCookiesAvailable first.
 */
package com.jaldedex.mobile.util

import android.content.Context
import android.webkit.CookieManager

import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier

import java.io.IOException
import java.net.URL

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class NetworkClient (context: Context) {

  private val httpHeaders = Headers.Builder()
  private var apiURL: String = getApiUrl(context)

  init {
    // getCookie returns null when nothing is stored, so a missing cookie fails here with a
    // NullPointerException and an empty one fails with the Exception below.
    val cookie = CookieManager.getInstance().getCookie(apiURL)!!
    if (cookie.isEmpty()) {
      throw Exception("Invalid cookies")
    }
    httpHeaders.add("Cookie", cookie)
    httpHeaders.add("apollographql-client-version", "v6.0.6/723")
    httpHeaders.add("apollographql-client-name", "jaldedex-mobile-android")
    httpHeaders.add("Cache-Control", "no-cache")
  }

  companion object {
    fun isCookiesAvailable (context: Context): Boolean {
      val cookie = CookieManager.getInstance().getCookie(getApiUrl(context))
      if (cookie == null || cookie.isEmpty()) {
        return false
      }
      return true
    }

    /**
     * A non-empty stored API_SETTING value overrides the default base URL, while an unavailable
     * database or a missing value keeps the default.
     */
    fun getApiUrl (context: Context): String {
      var API_URL = "https://www.app.example"
      val db = ReactDatabaseSupplier.getInstance(context).readableDatabase
      val API_SETTING = "@@jaldedex/API_SETTING"
      if (db != null) {
        val findAPISetting = AsyncLocalStorageUtil.getItemImpl(db, API_SETTING)
        if (findAPISetting != null && findAPISetting.isNotEmpty()) {
          API_URL = findAPISetting
        }
      }
      return API_URL
    }
  }

  fun getRequest (query: String, variables: String?): ApolloResponse? {
    val client = OkHttpClient()

    var jsonObject = JSONObject()
    jsonObject.put("query", query)

    // Null or blank variables leave the key out; otherwise the text must parse as a JSON object or
    // JSONObject throws.
    if (variables?.isNotBlank() == true) {
      jsonObject.put("variables", JSONObject(variables))
    }

    val headers = httpHeaders.build()

    val requestBody = jsonObject.toString().toRequestBody("application/json; charset=UTF-8".toMediaType())
    val request = Request.Builder()
      .url(URL("${apiURL}/graphql"))
      .headers(headers)
      .post(requestBody)
      .build()

    // Blocks until the response arrives; HTTP error codes are still returned, and only an
    // IOException yields null.
    return try {
      val response = client.newCall(request).execute()
      ApolloResponse(response.code, response.body!!.string())
    } catch (e: IOException) {
      e.printStackTrace()
      null
    }
  }
}
