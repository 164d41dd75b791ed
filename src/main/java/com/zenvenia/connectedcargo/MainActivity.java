/*
 * Flutter host activity that initialises the Keycloak login handler with "prod", turns on cookie
 * acceptance, and wires push handling, passing both the launch intent and later intents to the
 * push plugin for click dispatch.
 */
package com.zenvenia.connectedcargo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.drasato.keycloak_intune.handler.LoginManagement;
import com.drasato.keycloak_intune.handler.LoginType;
import com.cytevia.mbc.mbc_push.MbcPushPlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class MainActivity extends FlutterFragmentActivity  {
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    LoginManagement.getInstance(LoginType.KEYCLOAK).init(this, "prod");
    setAcceptCookie();

    Log.d("mbc push", "onCreate");
    MbcPushPlugin.setContext(getApplicationContext());
    MbcPushPlugin.registerMBCReceiver();
    // The launch intent is dispatched with the tag "create", while onNewIntent uses "clickAction",
    // the same value FCMReceiverManager puts in its type extra.
    MbcPushPlugin.dispatcherClickNotificationEvt(getIntent(), "create");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d("mbc push", "onNewIntent");
    // handle notification click action
    MbcPushPlugin.dispatcherClickNotificationEvt(intent, "clickAction");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters on destroy; registration happens again in the next onCreate.
    MbcPushPlugin.unRegisterTokenReceiver();
  }

  // Accept cookies and enable WebView debugging for debuggable builds
  private void setAcceptCookie(){
    CookieManager.getInstance().setAcceptCookie(true);
    // Bitwise test of the debuggable flag, so WebView debugging is enabled here only for
    // debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }

}
