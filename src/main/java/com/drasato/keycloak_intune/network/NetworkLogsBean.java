/*
 * Request body for NetworkLogService; logs holds the encrypted JSON produced by
 * NetworkLogUtil.sendNetworkLogs.
 */
package com.drasato.keycloak_intune.network;

public class NetworkLogsBean {

    String logs;

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public NetworkLogsBean(String logs) {
        this.logs = logs;
    }
}
