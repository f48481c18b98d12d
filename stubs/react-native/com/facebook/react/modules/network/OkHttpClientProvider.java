/*
 * Stand-in for React Native networking's OkHttpClientProvider: keeps the factory the app gives it
 * and builds networking's clients from it, or from the default builder when none is given.
 */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider
{
  private static OkHttpClientFactory sFactory;

  public static void setOkHttpClientFactory(OkHttpClientFactory factory)
  {
    sFactory = factory;
  }

  public static OkHttpClient createClient()
  {
    if (sFactory != null)
      return sFactory.createNewNetworkModuleClient();
    return createClientBuilder().build();
  }

  public static OkHttpClient.Builder createClientBuilder()
  {
    // React Native's builder also sets zero timeouts and a cookie jar.
    return new OkHttpClient.Builder();
  }
}
