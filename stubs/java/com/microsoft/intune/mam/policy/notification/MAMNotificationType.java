// Stand-in for Intune MAM's notification types.
package com.microsoft.intune.mam.policy.notification;

public enum MAMNotificationType {
    MAM_ENROLLMENT_RESULT,
    COMPLIANCE_STATUS,
    MANAGEMENT_REMOVED,
    WIPE_USER_DATA
}
