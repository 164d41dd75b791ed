/*
 * Retrofit calls to Keycloak's token and logout endpoints, each sent as a form-encoded POST. The
 * paths have no leading slash, so Retrofit resolves them against the base URL's path. The caller
 * supplies every field, including grant_type, the client secret and, for token, the PKCE
 * code_verifier.
 */
package com.drasato.keycloak_intune.network;

import com.drasato.keycloak_intune.keycloak.KeycloakTokenBean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface KeycloakService {

    /**
     * Exchanges a refresh token for new tokens, with the response mapped to KeycloakTokenBean.
     */
    @POST("token")
    @FormUrlEncoded
    Call<KeycloakTokenBean> refreshToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSec,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken
    );

    /**
     * Exchanges an authorization code, the redirect_uri used and the PKCE code_verifier for
     * tokens.
     */
    @POST("token")
    @FormUrlEncoded
    Call<KeycloakTokenBean> token(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSec,
            @Field("code") String code,
            @Field("grant_type") String grantType,
            @Field("redirect_uri") String redirectUri,
            @Field("code_verifier") String codeVerifier
    );

    /**
     * Sends the refresh token to logout and returns the raw response body.
     */
    @POST("logout")
    @FormUrlEncoded
    Call<ResponseBody> logout(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSec,
            @Field("refresh_token") String refreshToken
    );

}
