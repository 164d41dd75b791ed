// Stand-in for Intune MAM's MAMEnrollmentManager: in-memory account registrations and their status.
package com.microsoft.intune.mam.policy;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the Intune SDK, this stub has no registerAccountForMAM; an account gets a status only
 * through setStatus, which remediateCompliance calls.
 */
public class MAMEnrollmentManager {

    public enum Result {
        AUTHORIZATION_NEEDED,
        NOT_LICENSED,
        ENROLLMENT_SUCCEEDED,
        ENROLLMENT_FAILED,
        WRONG_USER,
        UNENROLLMENT_SUCCEEDED,
        UNENROLLMENT_FAILED,
        PENDING,
        COMPANY_PORTAL_REQUIRED
    }

    private final Map<String, Result> accounts = new ConcurrentHashMap<>();
    private volatile MAMServiceAuthenticationCallback authCallback;

    public void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback) {
        authCallback = callback;
    }

    MAMServiceAuthenticationCallback authenticationCallback() {
        return authCallback;
    }

    public Result getRegisteredAccountStatus(String upn) {
        return upn == null ? null : accounts.get(key(upn));
    }

    /** Removes the account and reports UNENROLLMENT_SUCCEEDED. */
    public void unregisterAccountForMAM(String upn) {
        if (upn != null) {
            accounts.remove(key(upn));
        }
        MAMComponents.get(MAMNotificationReceiverRegistry.class)
                .send(new MAMEnrollmentNotification(upn, Result.UNENROLLMENT_SUCCEEDED));
    }

    void setStatus(String upn, Result result) {
        accounts.put(key(upn), result);
    }

    public boolean hasEnrolledAccount() {
        return accounts.containsValue(Result.ENROLLMENT_SUCCEEDED);
    }

    public void reset() {
        accounts.clear();
        authCallback = null;
    }

    private static String key(String upn) {
        return upn.toLowerCase(Locale.ROOT);
    }
}
