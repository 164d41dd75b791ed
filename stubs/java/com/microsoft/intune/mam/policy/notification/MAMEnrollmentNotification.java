// Stand-in for Intune MAM's MAMEnrollmentNotification: an enrolment result for one user.
package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public class MAMEnrollmentNotification extends MAMUserNotification {
    private final MAMEnrollmentManager.Result result;

    public MAMEnrollmentNotification(String userIdentity, MAMEnrollmentManager.Result result) {
        super(MAMNotificationType.MAM_ENROLLMENT_RESULT, userIdentity);
        this.result = result;
    }

    public MAMEnrollmentManager.Result getEnrollmentResult() {
        return result;
    }
}
