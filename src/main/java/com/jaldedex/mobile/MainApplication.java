/*
 * Connects the app process to React Native and react-native-notifications. React Native reads its
 * host through getReactNativeHost, and that host's package list decides which native modules and
 * view managers JavaScript can reach. onCreate installs the OkHttp client factory before React
 * Native networking makes its client. The notifications library calls getPushNotification for each
 * incoming push to get the app's own notification type.
 */
package com.jaldedex.mobile;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.jaldedex.mobile.networkClient.customOKHttpClient.CorePlaneOkHttpClientFactory;
import com.jaldedex.reactnativeshade.ReactNativeShadePackage;
import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.wix.reactnativenotifications.core.notification.INotificationsApplication;
import com.wix.reactnativenotifications.core.notification.PushNotification;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: gives React Native its packages, react-native-notifications the app's
 * AppNotification, and React Native networking the app's OkHttp client factory.
 */
public class MainApplication extends Application implements ReactApplication, INotificationsApplication
{
  /**
   * One host is made with the Application and returned by every getReactNativeHost call.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost()
  {
    @Override
    public List<ReactPackage> getPackages()
    {
      return Arrays.asList(new ReactNativeShadePackage(), new MainPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost()
  {
    return mReactNativeHost;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // This runs after super.onCreate and before React Native creates its networking client, so
    // every client that OkHttpClientProvider.createClient builds comes from this factory.
    OkHttpClientProvider.setOkHttpClientFactory(new CorePlaneOkHttpClientFactory(this));
  }

  @Override
  public PushNotification getPushNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper)
  {
    return new AppNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
  }
}
