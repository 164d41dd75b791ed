// Stand-in for Intune MAM's MAMComponents: hands out the one instance of each MAM service.
package com.microsoft.intune.mam.client.app;

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMComplianceManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public final class MAMComponents {
    private static final MAMEnrollmentManager ENROLLMENT = new MAMEnrollmentManager();
    private static final MAMNotificationReceiverRegistry REGISTRY = new MAMNotificationReceiverRegistry();
    private static final MAMComplianceManager COMPLIANCE = new MAMComplianceManager();

    private MAMComponents() {
    }

    public static <T> T get(Class<T> type) {
        if (type == MAMEnrollmentManager.class) {
            return type.cast(ENROLLMENT);
        }
        if (type == MAMNotificationReceiverRegistry.class) {
            return type.cast(REGISTRY);
        }
        if (type == MAMComplianceManager.class) {
            return type.cast(COMPLIANCE);
        }
        return null;
    }

    /** For a run: forgets registered accounts, the authentication callback and the receivers. */
    public static void reset() {
        ENROLLMENT.reset();
        REGISTRY.reset();
    }
}
