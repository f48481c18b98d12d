/*
 * Builds a User-Agent string once, from the installed version name and the device's Android
 * release, manufacturer and model. On every outgoing request it swaps that string in for any
 * User-Agent already set.
 */
package com.jaldedex.mobile.networkClient.customOKHttpClient

import android.content.Context
import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Puts the app's User-Agent (app version, Android version and device) on each request.
 */
class UserAgentInterceptor(context: Context) : Interceptor {
    private val userAgent: String

    init {
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        userAgent = "Jaldedex/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Request.Builder.header replaces any existing value, so only one User-Agent header is
        // sent.
        return chain.proceed(
            chain.request()
                .newBuilder()
                .header("User-Agent", userAgent)
                .build()
        )
    }
}
