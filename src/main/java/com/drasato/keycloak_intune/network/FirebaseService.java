/*
 * Retrofit GET to the base URL's root path, returning the raw body.
 */
package com.drasato.keycloak_intune.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface FirebaseService {

    @GET("/")
    Call<ResponseBody> callFirebase();
}
