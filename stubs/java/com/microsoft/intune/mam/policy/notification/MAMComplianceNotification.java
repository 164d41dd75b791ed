// Stand-in for Intune MAM's MAMComplianceNotification: a compliance status for one user.
package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMCAComplianceStatus;

public class MAMComplianceNotification extends MAMUserNotification {
    private final MAMCAComplianceStatus status;

    public MAMComplianceNotification(String userIdentity, MAMCAComplianceStatus status) {
        super(MAMNotificationType.COMPLIANCE_STATUS, userIdentity);
        this.status = status;
    }

    public MAMCAComplianceStatus getComplianceStatus() {
        return status;
    }
}
