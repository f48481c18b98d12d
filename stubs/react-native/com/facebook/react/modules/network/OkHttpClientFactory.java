/*
 * Stand-in for React Native networking's OkHttpClientFactory: what an app gives
 * OkHttpClientProvider to make the clients networking uses.
 */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory
{
  OkHttpClient createNewNetworkModuleClient();
}
