/*
 * Runs the KEYCLOAK login flow and hands every step to KeycloakUtil, with no MSAL or Intune
 * involved. init loads the env-specific keycloak_config raw resource. login and sessionTimeout
 * read the saved email from Hawk under Constant.SP_EMAIL, with a default when none is saved, and
 * pass it to Keycloak sign-in along with KeycloakUtil.keycloakConfig.
 */
package com.drasato.keycloak_intune.handler;

import android.app.Activity;
import android.util.Log;

import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.keycloak.KeycloakConfigBean;
import com.drasato.keycloak_intune.keycloak.KeycloakInitCallBack;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.util.ResourceUtil;
import com.orhanobut.hawk.Hawk;

import java.util.Map;

public class KeycloakLoginHandler implements LoginInterface {

    private static final KeycloakLoginHandler instance = new KeycloakLoginHandler();

    public static KeycloakLoginHandler getInstance() {
        return instance;
    }

    private String TAG = this.getClass().getName();

    @Override
    public void init(Activity activity, String env) {
        // For example, env "dev" looks up the raw resource keycloak_config_dev.
        int id = ResourceUtil.getResourceID(activity, "raw", "keycloak_config_" + env);
        initKeycloak(activity, id);
    }

    private void initKeycloak(Activity activity, int id) {
        // Init results are only logged here. Unlike the MSAL flows, this flow starts no host speed
        // test.
        KeycloakUtil.getInstance().init(activity, LoginType.KEYCLOAK, id, new KeycloakInitCallBack() {
            @Override
            public void onInitSuccess(KeycloakConfigBean keycloakConfigBean) {
                Log.i(TAG, "onInitSuccess: ");
            }

            @Override
            public void onInitFail() {
                Log.i(TAG, "onKeycloakInitFail: ");
            }
        });
    }

    @Override
    public void login(Activity activity) {
        String email = Hawk.get(Constant.SP_EMAIL, "");
        KeycloakUtil.getInstance().signin(activity, KeycloakUtil.keycloakConfig, email);
    }

    @Override
    public void logout(Activity activity) {
        KeycloakUtil.getInstance().signout(activity, true);
    }

    @Override
    public void sessionTimeout(Activity activity) {
        String email = Hawk.get(Constant.SP_EMAIL, "");
        // Signs out with false, where logout passes true, then signs in again with the saved
        // email.
        KeycloakUtil.getInstance().signout(activity, false);
        KeycloakUtil.getInstance().signin(activity, KeycloakUtil.keycloakConfig, email);

    }

    @Override
    public void refreshToken(Activity activity) {
        KeycloakUtil.getInstance().refreshToken(activity);
    }

    @Override
    public void tokenExchange(Activity activity, String tokenUrl, Map params) {

    }
}
