/*
 * The shared contract for the login flows. init takes an env name that each implementation uses to
 * pick its raw config resources.
 */
package com.drasato.keycloak_intune.handler;

import android.app.Activity;

import java.util.Map;

public interface LoginInterface {
    public void init(Activity activity,String env);
    public void login(Activity activity);
    public void logout(Activity activity);
    public void sessionTimeout(Activity activity);
    public void refreshToken(Activity activity);
    public void tokenExchange(Activity activity, String tokenUrl, Map params);
}
