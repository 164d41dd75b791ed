/*
 * The leading slash makes /auth replace any path in the base URL.
 */
package com.drasato.keycloak_intune.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface KeycloakTestService {

    @GET("/auth")
    Call<ResponseBody> callHome();

}
