// Stand-in for Intune MAM's MAMComplianceManager: enrols an account when the app can supply a token.
// Work runs on one background thread; awaitIdle lets a run wait for it.
package com.microsoft.intune.mam.policy;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MAMComplianceManager {
    /** Resource id the MAM service's tokens are asked for. */
    public static final String MAM_RESOURCE_ID = "https://msmamservice.api.application";

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mam-compliance");
        t.setDaemon(true);
        return t;
    });

    /**
     * This stub ignores tenantId, authority and showUX, and the outcome depends only on whether
     * the registered callback returns a non-empty token; the Intune SDK contacts the MAM service
     * and can show its own UI when showUX is true.
     */
    public void remediateCompliance(final String upn, final String aadId, final String tenantId,
                                    final String authority, final boolean showUX) {
        worker.execute(() -> {
            MAMEnrollmentManager enrollment = MAMComponents.get(MAMEnrollmentManager.class);
            MAMNotificationReceiverRegistry registry = MAMComponents.get(MAMNotificationReceiverRegistry.class);
            MAMServiceAuthenticationCallback callback = enrollment.authenticationCallback();
            String token = callback == null ? null : callback.acquireToken(upn, aadId, MAM_RESOURCE_ID);
            if (token != null && !token.isEmpty()) {
                enrollment.setStatus(upn, MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED);
                registry.send(new MAMEnrollmentNotification(upn, MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED));
                registry.send(new MAMComplianceNotification(upn, MAMCAComplianceStatus.COMPLIANT));
            } else {
                enrollment.setStatus(upn, MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED);
                registry.send(new MAMEnrollmentNotification(upn, MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED));
            }
        });
    }
}
