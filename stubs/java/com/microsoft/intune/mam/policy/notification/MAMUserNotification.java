// Stand-in for Intune MAM's user notification: a notification about one user (used for WIPE_USER_DATA and MANAGEMENT_REMOVED).
package com.microsoft.intune.mam.policy.notification;

public class MAMUserNotification implements MAMNotification {
    private final MAMNotificationType type;
    private final String userIdentity;

    public MAMUserNotification(MAMNotificationType type, String userIdentity) {
        this.type = type;
        this.userIdentity = userIdentity;
    }

    @Override
    public MAMNotificationType getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", user=" + userIdentity + "}";
    }
}
