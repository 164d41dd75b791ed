/*
 * Records API calls and uploads them. recordNetworkLog runs only when KeycloakUtil.isEnableLogs is
 * true. It builds one entry with addNetworkLog, wraps it in a new list and passes that list to
 * sendNetworkLogs. sendNetworkLogs turns the list into a string with GsonUtil, encrypts it with
 * AESCBCUtil and posts it asynchronously through the logs Retrofit instance. Each entry carries
 * the shared static sessionID, which starts empty.
 */
package com.drasato.keycloak_intune.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.network.NetworkLogEntity;
import com.drasato.keycloak_intune.network.NetworkLogService;
import com.drasato.keycloak_intune.network.NetworkLogsBean;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkLogUtil {

    public static String sessionID = "";

    /**
     * Fills one entry from its arguments plus device and app details. email goes into both userId
     * and userName. KeycloakUtil.keycloakConfig must be non-null here because its project name is
     * read.
     */
    public static NetworkLogEntity addNetworkLog(Context context, String api, String startTime, String email, String endTime, String httpCode, String payload) {
        NetworkLogEntity tempLogEntity = new NetworkLogEntity();
        tempLogEntity.setApi(api);
        tempLogEntity.setStartTime(startTime);
        tempLogEntity.setEndTime(endTime);
        tempLogEntity.setUserId(email);
        tempLogEntity.setSessionId(sessionID);
        tempLogEntity.setUserName(email);
        tempLogEntity.setAppName(KeycloakUtil.keycloakConfig.getProjectName());
        // For example, brand "google", model "Pixel 7" and SDK 34 give "google-Pixel 7-34".
        tempLogEntity.setDeviceModel(Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.SDK_INT);
        tempLogEntity.setDeviceUUID(SpUtils.getDeviceUUID(context));
        tempLogEntity.setNetworkType(NetUtils.getNetworkState(context));
        tempLogEntity.setTelecom(NetUtils.getOperatorName(context));
        // Each entry gets a random UUID with its hyphens removed, which leaves 32 hex characters.
        tempLogEntity.setGuid(UUID.randomUUID().toString().replace("-", ""));
        tempLogEntity.setAppVersion(AppUtil.getVersionName(context));
        tempLogEntity.setTimeZone(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        // The raw offset is in milliseconds and ignores daylight saving; UTC+9 gives "32400000".
        tempLogEntity.setTimeZoneOffset(String.valueOf(TimeZone.getDefault().getRawOffset()));
        tempLogEntity.setHttpCode(httpCode);
        tempLogEntity.setPayload(payload);
        // payloadSize is always sent as an empty string.
        tempLogEntity.setPayloadSize("");

        return tempLogEntity;
    }

    public static void sendNetworkLogs(final List<NetworkLogEntity> tempNetworkLogs) {
        String encryptedLogs = null;
        NetworkLogService networkLogService = RetrofitUtil.getInstance().getLogsRetrofit().create(NetworkLogService.class);
        try {
            // If encryption throws, the stack trace is printed and encryptedLogs stays null. The
            // request is still sent, with a null logs field.
            encryptedLogs = AESCBCUtil.encrypt(GsonUtil.gson2String(tempNetworkLogs));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = networkLogService.newApiLog(new NetworkLogsBean(encryptedLogs));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("sendNetworkLogs", "onResponse: " + response.code());
                // Cleared after any HTTP response, error codes included. After a network failure
                // the list is left unchanged.
                tempNetworkLogs.clear();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("sendNetworkLogs", "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Times are passed as strings of the raw long values, so 1234L becomes "1234". Each call
     * uploads exactly one entry in its own request.
     */
    public static void recordNetworkLog(Activity activity, String api, long startTime, String email, long endTime, String httpCode, String payload) {
        if (KeycloakUtil.isEnableLogs) {
            NetworkLogEntity networkLogEntity = NetworkLogUtil.addNetworkLog(activity,
                    api,
                    String.valueOf(startTime),
                    email,
                    String.valueOf(endTime),
                    httpCode,
                    payload);

            List<NetworkLogEntity> tempNetworkLogEntities = new ArrayList<>();
            tempNetworkLogEntities.add(networkLogEntity);

            NetworkLogUtil.sendNetworkLogs(tempNetworkLogEntities);
        }
    }
}
