/*
 * Posts a NetworkLogsBean as the request body to newApiLog, relative to the logs base URL.
 */
package com.drasato.keycloak_intune.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NetworkLogService {

    @POST("newApiLog")
    Call<ResponseBody> newApiLog(@Body NetworkLogsBean logBean);

}
