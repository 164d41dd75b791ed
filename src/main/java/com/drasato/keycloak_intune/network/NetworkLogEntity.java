/*
 * Collects the values of one logged network call through setters only. Gson then reads the fields
 * by reflection to build the log JSON. Every field is a String, including the times, the HTTP code
 * and the size, so callers convert numbers themselves, for example 200 into "200". An unset field
 * stays null, and Gson's default settings leave null fields out of the JSON.
 */
package com.drasato.keycloak_intune.network;

/**
 * One entry of the network log. Gson serialises the fields as they are named here.
 */
public class NetworkLogEntity {

    private String api;
    private String startTime;
    private String endTime;
    private String userId;
    private String sessionId;
    private String userName;
    private String appName;
    private String deviceModel;
    private String deviceUUID;
    private String networkType;
    private String telecom;
    private String guid;
    private String appVersion;
    private String timeZone;
    private String timeZoneOffset;
    /**
     * A String, so "200" and not 200 appears in the JSON.
     */
    private String httpCode;
    private String payload;
    /**
     * Also a String; the caller chooses the unit and the formatting.
     */
    private String payloadSize;

    public void setApi(String api) {
        this.api = api;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setTelecom(String telecom) {
        this.telecom = telecom;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setHttpCode(String httpCode) {
        this.httpCode = httpCode;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setPayloadSize(String payloadSize) {
        this.payloadSize = payloadSize;
    }
}
