/*
 * Flutter plugin that takes method calls on the keycloak_intune channel and forwards each login,
 * refresh, logout, session-timeout, AAD-token and token-exchange request to a LoginManagement
 * handler picked by LoginType (INTUNE, KEYCLOAK or AAD). Each of those calls first hands its
 * Result to the FlutterResultHandler singleton, and the handler runs only when that registration
 * returns true, so for them this method never replies itself. Calls that start a session set the
 * static NetworkLogUtil.sessionID first. The activity captured in onAttachedToActivity is the one
 * passed to every handler, and that hook also initialises Hawk and TrustKit.
 */
package com.drasato.keycloak_intune;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;

import com.datatheorem.android.trustkit.TrustKit;
import com.drasato.keycloak_intune.handler.FlutterResultHandler;
import com.drasato.keycloak_intune.handler.KeycloakAADLoginHandler;
import com.drasato.keycloak_intune.handler.LoginManagement;
import com.drasato.keycloak_intune.handler.LoginType;
import com.drasato.keycloak_intune.util.NetworkLogUtil;
import com.microsoft.identity.common.internal.util.StringUtil;
import com.orhanobut.hawk.Hawk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KeycloakIntunePlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Created in onAttachedToEngine; its handler is removed in onDetachedFromEngine.
     */
    private MethodChannel channel;
    /**
     * Current host activity, replaced on reattach after a configuration change and passed to every
     * login handler.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "keycloak_intune");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Only getPlatformVersion and unknown method names are answered here; every other case
        // stores the Result in FlutterResultHandler and returns without replying.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;

            case "intuneLogin":
                // When setResult returns false, nothing else happens for this call in this method.
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    // When StringUtil.isEmpty reports the sessionId argument empty, a fresh random
                    // UUID is used, otherwise the caller's id is kept; the field is static, so
                    // later refresh and logout calls, which never set it, log under the same id.
                    if (StringUtil.isEmpty(call.<String>argument("sessionId")))
                        NetworkLogUtil.sessionID = UUID.randomUUID().toString();
                    else
                        NetworkLogUtil.sessionID = call.<String>argument("sessionId");
                    LoginManagement.getInstance(LoginType.INTUNE).login(activity);
                }
                break;

            // No sessionId handling here: the id set by the last login or session-timeout call
            // stays in NetworkLogUtil.sessionID.
            case "intuneRefreshToken":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    LoginManagement.getInstance(LoginType.INTUNE).refreshToken(activity);
                }
                break;

            case "intuneLogout":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    LoginManagement.getInstance(LoginType.INTUNE).logout(activity);
                }
                break;

            // Same sessionId rule as intuneLogin before the timeout is handled.
            case "intuneSessionTimeout":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    if (StringUtil.isEmpty(call.<String>argument("sessionId")))
                        NetworkLogUtil.sessionID = UUID.randomUUID().toString();
                    else
                        NetworkLogUtil.sessionID = call.<String>argument("sessionId");
                    LoginManagement.getInstance(LoginType.INTUNE).sessionTimeout(activity);
                }
                break;

            // Same flow as the Intune cases, but routed to the KEYCLOAK handler.
            case "keycloakLogin":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    if (StringUtil.isEmpty(call.<String>argument("sessionId")))
                        NetworkLogUtil.sessionID = UUID.randomUUID().toString();
                    else
                        NetworkLogUtil.sessionID = call.<String>argument("sessionId");
                    LoginManagement.getInstance(LoginType.KEYCLOAK).login(activity);
                }
                break;

            case "keycloakRefreshToken":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    LoginManagement.getInstance(LoginType.KEYCLOAK).refreshToken(activity);
                }
                break;

            case "keycloakLogout":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    LoginManagement.getInstance(LoginType.KEYCLOAK).logout(activity);
                }
                break;

            case "keycloakSessionTimeout":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    if (StringUtil.isEmpty(call.<String>argument("sessionId")))
                        NetworkLogUtil.sessionID = UUID.randomUUID().toString();
                    else
                        NetworkLogUtil.sessionID = call.<String>argument("sessionId");
                    LoginManagement.getInstance(LoginType.KEYCLOAK).sessionTimeout(activity);
                }
                break;

            // The AAD cases use the LoginType.AAD handler; login and session timeout set the
            // sessionId the same way.
            case "keycloakLoginWithAADToken":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    if (StringUtil.isEmpty(call.<String>argument("sessionId")))
                        NetworkLogUtil.sessionID = UUID.randomUUID().toString();
                    else
                        NetworkLogUtil.sessionID = call.<String>argument("sessionId");
                    LoginManagement.getInstance(LoginType.AAD).login(activity);
                }
                break;

            case "keycloakRefreshTokenWithAAD":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    LoginManagement.getInstance(LoginType.AAD).refreshToken(activity);
                }
                break;

            case "keycloakLogoutWithAAD":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    LoginManagement.getInstance(LoginType.AAD).logout(activity);
                }
                break;

            case "keycloakSessionTimeoutWithAAD":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    if (StringUtil.isEmpty(call.<String>argument("sessionId")))
                        NetworkLogUtil.sessionID = UUID.randomUUID().toString();
                    else
                        NetworkLogUtil.sessionID = call.<String>argument("sessionId");
                    LoginManagement.getInstance(LoginType.AAD).sessionTimeout(activity);
                }
                break;

            case "getAADToken":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    // A null or empty scopes list becomes an empty array; for example ["openid",
                    // "email"] becomes a two-element String[] in the same order.
                    List<String> scopes = call.<List<String>>argument("scopes");
                    if (scopes == null || scopes.size() == 0) {
                        scopes = new ArrayList<>();
                    }
                    String[] scopeArr = scopes.toArray(new String[0]);
                    // The token request runs on a new thread, so onMethodCall returns before it
                    // finishes; scopeArr is fixed now, while activity is read from the field when
                    // the thread runs.
                    new Thread(() -> {
                        ((KeycloakAADLoginHandler) LoginManagement.getInstance(LoginType.AAD)).getAADToken(activity, scopeArr);
                    }).start();
                }
                break;
            case "tokenExchange":
                if (FlutterResultHandler.getInstance().setResult(result, call.method)) {
                    // url and param are passed on as received, null when the Dart side omits them,
                    // and no sessionId is set for this call.
                    String url = call.<String>argument("url");
                    Map<String, Object> param = call.<Map<String, Object>>argument("param");
                    LoginManagement.getInstance(LoginType.AAD).tokenExchange(activity, url, param);
                }
                break;
            default:
                // Unknown method names get the standard not-implemented reply.
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The activity is stored before Hawk and TrustKit are given it as their context.
        activity = binding.getActivity();
        Hawk.init(activity).build();
        // TrustKit reads its pinning settings from the app's network security configuration.
        TrustKit.initializeWithNetworkSecurityConfiguration(activity);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Only the reference is updated; Hawk and TrustKit are not initialised again.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
