/*
 * Supplies React Native's network module with an OkHttp client built from React Native's default
 * builder, adding UserAgentInterceptor for this context and a CorePlaneOkHttpDNSSelector in
 * IPV4_FIRST mode.
 */
package com.jaldedex.mobile.networkClient.customOKHttpClient

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

class CorePlaneOkHttpClientFactory(private val context: Context) : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient {
        return OkHttpClientProvider
            .createClientBuilder()
            .addInterceptor(UserAgentInterceptor(context))
            .dns(CorePlaneOkHttpDNSSelector(CorePlaneOkHttpDNSSelector.IPvMode.IPV4_FIRST))
            .build()
    }
}
